/*
 * Fills T_EXPORT with 60001 rows through the default SQLPool connection and exports them with
 * SqlExporter for account 99. It then reads the .xls back from that account's temporary file to
 * check headers, selected columns, transformations, cell types and sheet splitting.
 */
package cn.js.icode.common.exp;

import static org.junit.Assert.*;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.sql.SQLPool;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/** SqlExporter 将查询结果写入 .xls。 */
public class SqlExporterTest {

	@Test
	public void writesSelectedColumnsAndStartsANewSheetEach60000Rows() throws Exception {
		try(Connection c = SQLPool.getConnection(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T_EXPORT (ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), CREATED TIMESTAMP)");
			st.execute("INSERT INTO T_EXPORT SELECT X, CONCAT('n', X), X / 2, TIMESTAMP '2026-01-02 03:04:05' FROM SYSTEM_RANGE(1, 60001)");
		}
		SqlExporter ex = new SqlExporter(99, "SELECT * FROM T_EXPORT ORDER BY ID", "导出");
		ex.setTitles(new String[]{"编号", "名称", "金额", "时间"});
		ex.setFields(new String[]{"ID", "NAME", "AMOUNT", "CREATED"});
		// The transformation array is shorter than the fields. Its null entry leaves ID as is, and
		// index 1 turns NAME "n1" into "N1".
		ex.setIdt(new IDataTransformation[]{null, (obj, row) -> obj.toString().toUpperCase()});
		// Only ID, NAME and CREATED are written, so 时间 is the third header cell, while
		// getColumnList still holds all four columns.
		ex.selectColumn("ID,NAME,CREATED");
		assertEquals(4, ex.getColumnList().size());
		assertEquals("导出.xls", ex.export());

		try(HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(CommonMPI.getAccountTemporaryFile(99)))) {
			// The 60001 rows split into a header plus 60000 rows on "数据 1" (last row index 60000)
			// and a header plus one row on "数据 2".
			assertEquals(2, wb.getNumberOfSheets());
			Sheet s1 = wb.getSheet("数据 1");
			Row header = s1.getRow(0);
			assertEquals("编号", header.getCell(0).getStringCellValue());
			assertEquals("名称", header.getCell(1).getStringCellValue());
			assertEquals("时间", header.getCell(2).getStringCellValue());
			assertTrue(wb.getFontAt(header.getCell(0).getCellStyle().getFontIndex()).getBold());
			Row first = s1.getRow(1);
			assertEquals(1.0, first.getCell(0).getNumericCellValue(), 0);
			assertEquals("N1", first.getCell(1).getStringCellValue());
			// CREATED is written as a date cell holding the same instant.
			assertEquals(java.sql.Timestamp.valueOf("2026-01-02 03:04:05").getTime(), first.getCell(2).getDateCellValue().getTime());
			assertEquals(60000, s1.getLastRowNum());
			Sheet s2 = wb.getSheet("数据 2");
			assertEquals("编号", s2.getRow(0).getCell(0).getStringCellValue());
			assertEquals(60001.0, s2.getRow(1).getCell(0).getNumericCellValue(), 0);
			assertEquals(1, s2.getLastRowNum());
		}
	}
}
