/*
 * Stores a URL and credentials, and hands out pools whose connections are each opened from them.
 */
package com.ixnovia.repository.impl.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection pool factory that uses driver manager to create connections.
 */

public class JDBCConnectionPoolFactory implements ConnectionPoolFactory, Serializable {

	private String url;
	private String user;
	private String password;

	/**
	 * Leaves all three fields null.
	 */
	public JDBCConnectionPoolFactory() {
	}

	public JDBCConnectionPoolFactory(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public ConnectionPool createPool() {
		return new ConnectionPool() {
			protected Connection create() throws SQLException {
				return DriverManager.getConnection(url, user, password);
			}
		};
	}

	/**
	 * User "app" and URL "jdbc:x" give "app@jdbc:x"; the password is left out and null fields
	 * print as "null".
	 */
	public Object getConnectionUUID() {
		return (user + "@" + url);
	}

}
