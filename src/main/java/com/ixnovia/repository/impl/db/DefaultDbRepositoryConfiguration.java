/*
 * Holds a repository's adapter class and connection pool factory. It also holds driver, URL, user,
 * password and datasource values, used only to build that factory when none was set. getAdapter
 * creates a new pool and a new adapter on every call, through the adapter class's constructor
 * taking a DbAdapterConfiguration. The no-argument constructor sets DbRepositoryHandler as the
 * session class and Sql92Adapter as the default adapter.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;
import com.ixnovia.repository.impl.db.adapters.DbAdapter;
import com.ixnovia.repository.impl.db.adapters.DbAdapterConfiguration;
import com.ixnovia.repository.impl.db.adapters.DefaultDbAdapterConfiguration;
import com.ixnovia.repository.impl.db.adapters.Sql92Adapter;

import java.lang.reflect.InvocationTargetException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DefaultDbRepositoryConfiguration extends DefaultRepositoryConfiguration implements DbRepositoryConfiguration {

	private Class adapterClass;
	private ConnectionPoolFactory cpf;
	private String driver;
	private String url;
	private String psw;
	private String user;
	private String datasource;

	/**
	 * Copies the adapter class and pool factory only; driver settings are not carried over.
	 */
	public DefaultDbRepositoryConfiguration(DbRepositoryConfiguration config) {
		super(config);
		this.adapterClass = config.getAdapterClass();
		this.cpf = config.getConnectionPoolFactory();
	}

	/**
	 * Leaves the adapter class and pool factory null; the properties factory sets them afterwards.
	 */
	public DefaultDbRepositoryConfiguration(RepositoryConfiguration config) {
		super(config);
	}

	public DefaultDbRepositoryConfiguration() {
		sessionClassName = DbRepositoryHandler.class.getName();
		adapterClass = Sql92Adapter.class;
	}

	public Class getAdapterClass() {
		return adapterClass;
	}

	public void setAdapterClass(Class cls) {
		this.adapterClass = cls;
	}

	/**
	 * A factory already set is returned as is. Otherwise one is built once from the stored
	 * settings and kept.
	 */
	public ConnectionPoolFactory getConnectionPoolFactory() {
		if (cpf == null) {
			try {
				cpf = createConnectionPoolFactory();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return cpf;
	}

	public void setConnectionPoolFactory(ConnectionPoolFactory cpf) {
		this.cpf = cpf;
	}

	/**
	 * The adapter class needs a public constructor taking DbAdapterConfiguration, otherwise
	 * getConstructor fails and the error is wrapped.
	 */
	public DbAdapter getAdapter() {
		try {
			DefaultDbAdapterConfiguration aconfig = new DefaultDbAdapterConfiguration(getConnectionPoolFactory()
			        .createPool());
			return (DbAdapter) adapterClass.getConstructor(
			        new Class[] { DbAdapterConfiguration.class }).newInstance(new Object[] { aconfig });
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public void setAdapter(String cls) throws ClassNotFoundException {
		adapterClass = Class.forName(cls);
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;

	}

	public void setDbUser(String user) {
		this.user = user;
	}

	public void setDbPassword(String psw) {
		this.psw = psw;
	}

	public void setDatasource(String ds) {
		this.datasource = ds;
	}

	/**
	 * Datasource first; otherwise the driver class is loaded, registered with DriverManager, and
	 * combined with URL, user and password. From its declaration on, the local Driver variable
	 * shadows the driver field.
	 */
	private ConnectionPoolFactory createConnectionPoolFactory() throws ClassNotFoundException, InstantiationException,
	        IllegalAccessException, SQLException {
		ConnectionPoolFactory cpf;
		if (datasource != null) {
			cpf = new DataSourceConnectionPoolFactory(datasource);
		} else {
			if (driver == null) {
				throw new IllegalArgumentException("Driver or datasource property missing");
			}
			Class clazz = DbRepositoryHandler.class.getClassLoader().loadClass(driver);
			Driver driver = (Driver) clazz.newInstance();
			DriverManager.registerDriver(driver);
			cpf = new JDBCConnectionPoolFactory(url, user, psw);
		}
		return cpf;
	}
}
