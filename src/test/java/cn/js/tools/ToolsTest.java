/*
 * Runs the GeoTest and DBCompare command-line mains with System.out captured as UTF-8 text, and
 * checks GeoUtility.isInScope directly on a square.
 */
package cn.js.tools;

import static org.junit.Assert.*;

import cn.js.icode.common.geo.GeoPoint;
import cn.js.icode.common.geo.GeoUtility;
import cn.js.icode.common.sql.SQLPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** 命令行工具 GeoTest、DBCompare。 */
public class ToolsTest {

	/**
	 * The original stream is restored in finally even if main throws, so later tests print
	 * normally. Autoflush and UTF-8 on both sides keep the Chinese output readable.
	 */
	private static String run(Runnable main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, "UTF-8"));
		try {
			main.run();
		}
		finally {
			System.setOut(out);
		}
		return bos.toString("UTF-8");
	}

	@Test
	public void geoTestPrintsTrueForItsPoint() throws Exception {
		assertEquals("true", run(() -> GeoTest.main(new String[0])).trim());

		List<GeoPoint> square = Arrays.asList(new GeoPoint(0, 0), new GeoPoint(0, 2), new GeoPoint(2, 2), new GeoPoint(2, 0));
		assertTrue(GeoUtility.isInScope(new GeoPoint(1, 1), square));
		assertFalse(GeoUtility.isInScope(new GeoPoint(3, 1), square));
		// With only two vertices there is no area, so (1,1) is outside.
		assertFalse(GeoUtility.isInScope(new GeoPoint(1, 1), square.subList(0, 2)));
	}

	@Test
	public void dbCompareListsMissingTablesAndChangedColumns() throws Exception {
		// Tables are created in the "application" and "other" pools. DBCompare reports T_ONLY as
		// missing from other. Under T_USER it marks MEMO removed with "-", NAME's length change
		// with "*" and AGE added with "+", and it does not list the unchanged ID.
		try(Connection c = SQLPool.getConnection("application"); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T_USER (ID BIGINT, NAME VARCHAR(20), MEMO VARCHAR(50))");
			st.execute("CREATE TABLE T_ONLY (ID BIGINT)");
		}
		try(Connection c = SQLPool.getConnection("other"); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T_USER (ID BIGINT, NAME VARCHAR(40), AGE INT)");
		}
		String out = run(() -> DBCompare.main(new String[0]));
		assertTrue(out, out.matches("(?s)## 1\\. 以default为基准，other缺少的表 \\d+ 张\n.*\t\\d+  - T_ONLY\n.*"));
		assertFalse(out, out.contains("  - T_USER"));
		assertTrue(out, out.contains("\t T_USER\n"));
		assertTrue(out, out.contains("\t  - MEMO\n"));
		assertTrue(out, out.contains("\t  * NAME character varying(20) ==> NAME character varying(40)\n"));
		assertTrue(out, out.contains("\t  + AGE integer("));
		assertFalse(out, out.contains(" ID "));
	}
}
