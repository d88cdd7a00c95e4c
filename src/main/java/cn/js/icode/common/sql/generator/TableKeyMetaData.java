/*
 * Lists the plain table names of one aliased database through JDBC metadata.
 */
package cn.js.icode.common.sql.generator;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.sql.SQLPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据库表的元数据
 */
public final class TableKeyMetaData {

	/**
	 * 返回指定别名数据库中自己的表名（&lt;别名&gt;.connection.schema 配置时只取该schema）
	 * @param alias 别名
	 */
	public static Set<String> getTables(String alias) {
		Set<String> tables = new HashSet<String>();
		// The connection is closed by try-with-resources; any error is printed, and the names
		// collected so far, possibly none, are returned.
		try(Connection conn = SQLPool.getConnection(alias)) {
			String schema = Config.getProperty(alias + ".connection.schema");
			// With no schema configured the null pattern applies no schema filter, while the
			// current catalog limits results to this database.
			ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), schema, "%", new String[]{"TABLE"});
			while(rs.next())
				tables.add(rs.getString("TABLE_NAME"));
			rs.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return tables;
	}
}
