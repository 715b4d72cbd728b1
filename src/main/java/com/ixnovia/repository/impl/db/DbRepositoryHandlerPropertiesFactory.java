/*
 * Builds a DbRepositoryConfiguration from properties. The inherited factory produces the base
 * configuration, which is wrapped and given a pool factory and the adapter class named by the
 * adapter property. A pool factory passed to the constructor wins; otherwise one is built from a
 * datasource name, or from driver, URL, user and password. A true reset property drops and
 * recreates the tables before the adapter class is loaded.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.PropertiesFactory;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DbRepositoryHandlerPropertiesFactory extends PropertiesFactory {

	/**
	 * Null for the properties-only constructor; construct then makes a new factory on every call.
	 */
	final ConnectionPoolFactory cpf;
	
	public static final String JDBC_URL_KEY = "com.ixnovia.repository.db.url";
	public static final String JDBC_USER_KEY = "com.ixnovia.repository.db.user";
	public static final String JDBC_PASSWORD_KEY = "com.ixnovia.repository.db.password";
	public static final String JDBC_DRIVER_KEY = "com.ixnovia.repository.db.driver";
	public static final String JDBC_DATA_SOURCE_KEY = "com.ixnovia.repository.db.datasource";
	public static final String ADAPTER_CLASS = "com.ixnovia.repository.db.adapter";
	public static final String RESET_DB = "com.ixnovia.repository.db.reset";

	public DbRepositoryHandlerPropertiesFactory(Properties props) {
		super(props);
		this.cpf = null;
	}
	
	public DbRepositoryHandlerPropertiesFactory(Properties props, ConnectionPoolFactory cpf) {
		super(props);
		this.cpf = cpf;
	}


	public RepositoryConfiguration construct() {
		RepositoryConfiguration superConfig = super.construct();
		DefaultDbRepositoryConfiguration dbConfig = new DefaultDbRepositoryConfiguration(superConfig);
		try {
			String dataSource = props.getProperty(JDBC_DATA_SOURCE_KEY);
			String driverStr = props.getProperty(JDBC_DRIVER_KEY);
			ConnectionPoolFactory conFact;
			if (cpf != null) {
				conFact = cpf;
			} else {
				conFact = createConnectionPoolFactory(dataSource, driverStr);
			}
			// The reset key drops, creates and formats the tables on a connection of their own, opened
			// from the driver, URL and user properties, so a reset needs them even with a datasource.
			if (Boolean.valueOf(props.getProperty(RESET_DB)).booleanValue()) {
				// The copy keeps the extra keys out of props. setProperty rejects null values, so
				// a reset with any of these four properties missing fails with
				// NullPointerException.
				Properties tables = new Properties();
				tables.putAll(props);
				tables.setProperty("com.ixnovia.repository.driver", driverStr);
				tables.setProperty("com.ixnovia.repository.url", props.getProperty(JDBC_URL_KEY));
				tables.setProperty("com.ixnovia.repository.dbUser", props.getProperty(JDBC_USER_KEY));
				tables.setProperty("com.ixnovia.repository.dbPassword", props.getProperty(JDBC_PASSWORD_KEY));
				DbRepositoryHandler.createTables(tables);
			}
			// A missing adapter property makes Class.forName throw NullPointerException, which
			// passes through. An unknown class name is wrapped.
			Class aClass = Class.forName(props.getProperty(ADAPTER_CLASS));
			dbConfig.setAdapterClass(aClass);
			dbConfig.setConnectionPoolFactory(conFact);
			return dbConfig;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A datasource name takes precedence; with neither it throws IllegalArgumentException. The
	 * driver class is loaded with this package's class loader, instantiated and registered with
	 * DriverManager before the factory is built.
	 */
	private ConnectionPoolFactory createConnectionPoolFactory(String dataSource, String driverStr)
	        throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		ConnectionPoolFactory cpf;
		if (dataSource != null) {
			cpf = new DataSourceConnectionPoolFactory(dataSource);
		} else {
			if (driverStr == null) {
				throw new IllegalArgumentException("Driver or datasource property missing");
			}
			Class clazz = DbRepositoryHandler.class.getClassLoader().loadClass(driverStr);
			Driver driver = (Driver) clazz.newInstance();
			DriverManager.registerDriver(driver);
			String url = props.getProperty(JDBC_URL_KEY);
			String user = props.getProperty(JDBC_USER_KEY);
			String password = props.getProperty(JDBC_PASSWORD_KEY);
			cpf = new JDBCConnectionPoolFactory(url, user, password);
		}
		return cpf;
	}
}
