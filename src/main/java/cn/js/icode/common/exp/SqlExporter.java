/*
 * Runs a stored SQL query and writes the selected columns of every row into a spreadsheet through
 * ExcelWriter. The caller sets titles and fields as parallel arrays, optionally per-column
 * transformations, then calls selectColumn and export. Without selectColumn, isSelected rejects
 * every column, so the sheets get neither header cells nor data cells.
 */
package cn.js.icode.common.exp;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.KeyValue;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.file.ExcelWriter;
import cn.js.icode.common.sql.SQLPool;

import java.awt.Dimension;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlExporter implements IExporter {

	private Object accountId=null;
	private String[] titles = null;
	private String[] fields = null;
	/**
	 * Indexed like fields; a missing entry or a short array means that column is written raw.
	 */
	private IDataTransformation[] idts = null;
	private String columnCodes = null;
	private String sql = null;
	private String excelFileName = null;

	public SqlExporter(Object accountId ,String sql, String excelFileName) {
		this.accountId=accountId;
		this.sql = sql;
		this.excelFileName = excelFileName;
	}

	public void setTitles(String[] titles) {
		this.titles = titles;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public void setIdt(IDataTransformation[] idts) {
		this.idts = idts;
	}

	public List<KeyValue> getColumnList() {
		if (titles != null && fields != null && titles.length == fields.length) {
			List<KeyValue> lst = new ArrayList<KeyValue>();
			for (int i = 0; i < titles.length; i++) {
				KeyValue kv = new KeyValue(titles[i], fields[i]);
				lst.add(kv);
			}
			return lst;
		}
		return Collections.emptyList();
	}

	/**
	 * Wrapping in commas makes isSelected match whole codes: "id,name" becomes ",id,name,", so
	 * ",name," cannot match inside "username". Spaces inside the list are kept, so "id, name" does
	 * not select "name".
	 */
	public void selectColumn(String columnCodes) {
		if (columnCodes == null)
			columnCodes = "";
		this.columnCodes = "," + columnCodes.trim() + ",";
	}

	private boolean isSelected(int nIndex) {
		// Mismatched titles and fields lengths disable every column rather than risk indexing past
		// the shorter array.
		if (titles == null || fields == null || titles.length != fields.length)
			return false;

		if (nIndex < 0 || nIndex >= fields.length)
			return false;
		if (columnCodes == null || columnCodes.length() == 0)
			return false;

		String code = fields[nIndex];
		if (code == null || code.trim().length() == 0)
			return false;

		return columnCodes.indexOf("," + code + ",") >= 0;

	}

	/**
	 * A new sheet starts every 60000 rows: row 0 opens sheet "数据 1" at index 0, and row 60000
	 * opens "数据 2" at index 1. Each sheet's header goes at row 1, column 1, and the offsets before
	 * and after it are passed to setHeader.
	 */
	public String export() throws ICodeException {
		if (sql == null || titles == null || fields == null)
			throw new ICodeException("请首先执行查询，然后再执行导出！");

		ExcelWriter ew = null;
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {

			conn = SQLPool.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);

			String tempFile=CommonMPI.getAccountTemporaryFile(accountId);
			ew = new ExcelWriter(tempFile);

			int count = 0;
			while (rs.next()) {

				if ((count % 60000) == 0) {
					int nIndex = count / 60000;
					ew.createSheet("数据 " + (nIndex + 1), nIndex);

					ew.toRow(1);
					ew.toColumn(1);

					Dimension off1 = ew.getOffset();
					// write header
					for (int i = 0; i < titles.length; i++) {

						if (!isSelected(i))
							continue;

						ew.writeCell(titles[i]);
					}
					Dimension off2 = ew.getOffset();
					ew.setHeader(off1, off2);

				}
				

				ew.nextRow();
				ew.toColumn(1);
				
				for (int i = 0; i < fields.length; i++) {
					if (!isSelected(i))
						continue;
					Object s = fields[i] == null || fields[i].trim().length() == 0 ? null : rs
							.getObject(fields[i]);
					IDataTransformation idt = idts == null || idts.length <= i ? null
							: idts[i];
					// The transformation gets the raw column value together with the ResultSet
					// positioned on the current row, so it can read other columns of that row.
					Object obj = idt == null ? s : idt.transform(s, rs);
					ew.writeCell(obj);
				}

				count++;

			}

		} catch (Exception e) {
			// Every failure, including SQL and writer errors, is rethrown wrapped in
			// ICodeException after the cleanup below has run.
			throw new ICodeException(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {

			}
			try {
				if (st != null)
					st.close();
			} catch (Exception ex) {

			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {

			}

			// The writer is closed after the database resources, and only its close failure is
			// printed.
			try {
				if (ew != null)
					ew.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// The returned name comes from the constructor plus ".xls" and does not depend on
		// tempFile.
		return excelFileName + ".xls";

	}

}
