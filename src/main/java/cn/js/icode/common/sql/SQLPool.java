/*
 * Keeps one lazily created Druid data source per alias, built from Config properties on first
 * request and reused for every later connection; the default alias is application. Creation
 * happens under the pools lock, so concurrent first calls for an alias build a single source.
 */
package cn.js.icode.common.sql;

import cn.js.icode.common.config.Config;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.util.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库连接池：每个别名一个Druid连接池，
 * 配置为 &lt;别名&gt;.druid.url、&lt;别名&gt;.connection.username、&lt;别名&gt;.connection.password。
 */
public final class SQLPool {
	private static final String ALIAS_DEFAULT = "application";
	private static Map<String, DruidDataSource> pools = new HashMap<String, DruidDataSource>();

	/**
	 * 返回默认数据库的类型（如 mysql、oracle），没有配置时返回null
	 */
	public static String getDatabaseName() {
		String url = Config.getProperty(ALIAS_DEFAULT + ".druid.url");
		if(url == null || url.trim().length() == 0)
			return null;
		
		try {
			// Druid derives the database type from the JDBC URL; any failure gives null, as does a
			// missing URL.
			return JdbcUtils.getDbType(url.trim(), null);
		}
		catch(Exception ex) {
			return null;
		}
	}

	/**
	 * 返回默认数据库（别名 application）的连接
	 */
	public static Connection getConnection() throws SQLException {
		return getConnection(ALIAS_DEFAULT);
	}

	/**
	 * 返回指定别名数据库的连接
	 * @param alias 别名
	 */
	public static Connection getConnection(String alias) throws SQLException {
		DruidDataSource ds = null;
		synchronized(pools) {
			ds = pools.get(alias);
			if(ds == null) {
				String url = Config.getProperty(alias + ".druid.url");
				// A blank or absent URL fails at once and nothing is cached, so a later call reads
				// the configuration again.
				if(url == null || url.trim().length() == 0)
					throw new SQLException("在 application.properties 文件中没有配置数据库（KEY: " + alias + ".druid.url）！");
				
				ds = new DruidDataSource();
				ds.setUrl(url.trim());
				ds.setUsername(Config.getProperty(alias + ".connection.username"));
				ds.setPassword(Config.getProperty(alias + ".connection.password"));
				// Callers wait at most 10000 ms for a free connection before getConnection fails.
				ds.setMaxWait(10000);
				pools.put(alias, ds);
			}
		}
		
		// Borrowing happens outside the lock, so a slow wait on one pool does not block lookups
		// for other aliases.
		return ds.getConnection();
	}
}
