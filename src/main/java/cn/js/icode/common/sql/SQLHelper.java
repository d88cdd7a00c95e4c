/*
 * Holds one connection taken from the default pool at construction; close rolls back any open
 * transaction when auto-commit is off and then closes the connection.
 */
package cn.js.icode.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库操作助手：持有默认连接池的一个连接，用于一次Web请求。
 */
public class SQLHelper {
	private Connection conn = null;

	public SQLHelper() throws SQLException {
		conn = SQLPool.getConnection();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	/**
	 * 关闭连接，未提交的事务回滚
	 */
	public void close() throws SQLException {
		if(!conn.getAutoCommit())
			conn.rollback();
		conn.close();
	}
}
