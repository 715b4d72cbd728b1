/*
 * Acts as the session of a database-backed repository, building folder and document wrappers over
 * ids read through a DbAdapter. It takes that adapter lazily from its DbRepositoryConfiguration
 * and keeps it until close. The root folder is rebuilt from the adapter's root id on every call,
 * while lookups by id go through a weak cache. A static helper drops, recreates and formats the
 * repository tables from properties.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.impl.RepositoryAdministratorImpl;
import com.ixnovia.repository.impl.db.adapters.DbAdapter;
import com.ixnovia.repository.impl.db.adapters.DefaultDbAdapterConfiguration;
import com.ixnovia.repository.impl.db.adapters.Sql92Adapter;
import com.ixnovia.repository.util.AbstractRepositoryStateLessUtility;
import com.ixnovia.repository.util.CreateRepositoryTables;
import com.ixnovia.repository.util.DropRepositoryTables;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.WeakHashMap;

public class DbRepositoryHandler extends AbstractRepositoryHandler {

	/**
	 * Null until the first getAdapter call, then reused; onInitFailed relies on that null.
	 */
	private DbAdapter adapter;

	public DbRepositoryHandler(RepositoryConfiguration config) throws NoSuchRoleException, NoSuchUserException,
	        SecuritySessionContainerAdministratorException {
		super(config, new RepositoryAdministratorImpl(true));
	}

	/**
	 * Reads the field instead of calling getAdapter, so a failed init closes an existing adapter
	 * without creating one.
	 */
	protected void onInitFailed(Throwable t) {
		if (adapter != null) {
			adapter.close();
		}
	}

	public void close() {
		super.close();
		getAdapter().close();
	}

	public RepositoryConfiguration getConfiguration() {
		return (DbRepositoryConfiguration) config;
	}

	/**
	 * Reads the root id from the database each time and returns a new wrapper with path "/",
	 * outside docCache.
	 */
	public RepositoryFolder getRootFolder() {
		try {
			int rootId = getAdapter().getRoot();
			LazyConfiguration conf = new LazyConfiguration(new Integer(rootId), "/", true);
			return new DbRepositoryFolder(this, conf);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Weak keys and weakly referenced values let entries go once no one else holds the document or
	 * its id, so the cache never keeps documents
	 * alive by itself.
	 */
	WeakHashMap docCache = new WeakHashMap(200, .8f);

	/**
	 * An id that is not an Integer is converted through its string form, so "42" and 42 share one
	 * cache entry. A non-numeric string throws NumberFormatException, and null throws
	 * NullPointerException. Wrappers built here carry a null path, unlike those from folder
	 * listings.
	 */
	public RepositoryDocument getDocumentById(Object _id) throws IOException {
		Object id = _id;
		if (!(id instanceof Integer)) {
			id = new Integer(id.toString());
		}
		try {
			WeakReference ref = (WeakReference) docCache.get(id);
			// The collector may clear the reference while the key remains, so a key hit can still
			// give null and lead to a rebuild.
			RepositoryDocument doc = ref == null ? null : (RepositoryDocument) ref.get();
			if (doc == null) {
				int i = ((Integer) id).intValue();
				if (getAdapter().isDirectory(i)) {
					doc = new DbRepositoryFolder(this, new LazyConfiguration(id, null, true));
				} else {
					doc = new DbRepositoryDocument(this, new LazyConfiguration(id, null, false));
				}
				docCache.put(id, new WeakReference(doc));
			}
			return doc;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Package-private so that folders, documents and activities in this package reach the same
	 * adapter.
	 */
	DbAdapter getAdapter() {
		if (adapter == null) {
			adapter = ((DbRepositoryConfiguration) config).getAdapter();
		}
		return adapter;
	}

	/**
	 * Drops and then recreates every repository table, so existing data is lost, and formats them
	 * with a new root folder; null properties become an empty set.
	 */
	public static void createTables(Properties props) throws SQLException, IOException {

		if (props == null) {
			props = new Properties();
		}
		// The drop uses its own connection, closed in finally whether or not the drop failed.
		DropRepositoryTables dutility = new DropRepositoryTables();
		dutility.setProps(props);
		dutility.initConnectionFromProperties();
		try {
			dutility.perform(dutility.getConnection());
		} catch (SQLException e) {
			// Ignored: the tables may not exist yet.
		} finally {
			if (dutility.getConnection() != null) {
				dutility.getConnection().close();
			}
		}

		CreateRepositoryTables utility = new CreateRepositoryTables();
		try {
			utility.setProps(props);
			utility.initConnectionFromProperties();
			utility.perform(utility.getConnection());
			// A fresh database gets its root folder, so the first session opens.
			final Connection con = utility.getConnection();
			// The pool returns the one connection already used for creation, so the formatting and
			// the commit below run on it.
			DefaultDbAdapterConfiguration ac = new DefaultDbAdapterConfiguration(new ConnectionPool() {
				protected Connection create() {
					return con;
				}
			});
			// A missing table-name key passes null to setTableName.
			ac.getFatTableConfiguration().setTableName(props.getProperty(AbstractRepositoryStateLessUtility.FAT_TABLE_NAME_KEY));
			ac.getIdTableConfiguration().setTableName(props.getProperty(AbstractRepositoryStateLessUtility.IDTABLE_NAME_KEY));
			ac.getContentTableConfiguration().setTableName(props.getProperty(AbstractRepositoryStateLessUtility.CONTENT_TABLE_NAME_KEY));
			new Sql92Adapter(ac).format(0);
			// The commit comes before finally closes the connection.
			utility.getConnection().commit();
		} finally {
			if (utility.getConnection() != null) {
				utility.getConnection().close();
			}
		}
	}

	/**
	 * Returns what the pool factory reports; for JDBCConnectionPoolFactory that is user@url.
	 */
	public Object getUUID() {
		ConnectionPoolFactory cpf = ((DbRepositoryConfiguration) config).getConnectionPoolFactory();
		return cpf.getConnectionUUID();
	}

}
