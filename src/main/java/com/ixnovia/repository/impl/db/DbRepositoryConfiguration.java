package com.ixnovia.repository.impl.db;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.db.adapters.DbAdapter;

/**
 * Configuration of a database backed repository
 */
public interface DbRepositoryConfiguration extends RepositoryConfiguration {

	public DbAdapter getAdapter();

	public Class getAdapterClass();

	/**
	 * @return The factory for the connection pool
	 */
	public ConnectionPoolFactory getConnectionPoolFactory();

	/**
	 * Allow to set a ConnectionPool factory, without referencing the entire repository-configuration
	 */
	public void setConnectionPoolFactory(ConnectionPoolFactory connectionPoolFactory);

}
