/*
 * Presents a database row as a repository folder: child lookup, creation and listing go through
 * the handler's DbAdapter. Each child is wrapped as a DbRepositoryFolder or a
 * DbRepositoryDocument, depending on whether the adapter reports it as a directory. Name, id, URL,
 * rename, parent and modification date are forwarded to an inner DbRepositoryDocument built from
 * the same handler and configuration. Checked SQL, state-machine and activity errors are rethrown
 * wrapped in RuntimeException.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.repository.impl.activities.ImportOldSecurity;
import com.ixnovia.repository.impl.db.adapters.DbAdapter;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class DbRepositoryFolder extends AbstractFolder {

	/**
	 * Inner document over the same id and configuration, to which this folder forwards its
	 * row-level reads and its rename.
	 */
	final DbRepositoryDocument delegate;

	public DbRepositoryFolder(DbRepositoryHandler handler, LazyConfiguration config) throws StateMachineException, NoSuchActivityException {
		super(handler, config);
		this.delegate = new DbRepositoryDocument(handler, config);
	}

	/**
	 * Returns null when the adapter has no entry of that name under the parent. Otherwise it
	 * fetches the id and asks the adapter whether it is a directory to pick the wrapper type. Each
	 * call builds a new object and does not use the handler's docCache. The parent's id must be an
	 * Integer, or the cast fails.
	 */
	public RepositoryDocument getChild(RepositoryFolder parent, String childName) throws IOException {
		try {
			DbAdapter adapter = ((DbRepositoryHandler) session).getAdapter();
			if (!adapter.exists((Integer) parent.getId(), childName)) {
				return null;
			}
			int docId = adapter.getDocument(((Integer) parent.getId()).intValue(), childName);
			String path = AbstractRepositoryHandler.constructPath((AbstractFolder) parent, childName);
			if (adapter.isDirectory(docId)) {
				LazyConfiguration conf = new LazyConfiguration(new Integer(docId), path, true);
				return new DbRepositoryFolder((DbRepositoryHandler) getRepositoryHandler(), conf);
			} else {
				LazyConfiguration conf = new LazyConfiguration(new Integer(docId), path, false);
				return new DbRepositoryDocument((DbRepositoryHandler) getRepositoryHandler(), conf);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The activity check runs before the insert, so a refused caller creates no row. The caller's
	 * config travels into the LazyConfiguration with the new id and path, and the directory flag
	 * is false.
	 */
	protected RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config)
	        throws IOException {
		checkActivity(RepositoryDocumentActivity.CREATE_DOCUMENT);
		try {
			int docId = ((DbRepositoryHandler) session).getAdapter().createDocument(((Integer) getId()).intValue(), name);

			String path = AbstractRepositoryHandler.constructPath(this, name);
			LazyConfiguration conf = new LazyConfiguration(new Integer(docId), path, false, config);

			return new DbRepositoryDocument((DbRepositoryHandler) getRepositoryHandler(), conf);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same steps as document creation, but through createFolder and with the directory flag true.
	 */
	protected RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config)
	        throws IOException {
		checkActivity(RepositoryDocumentActivity.CREATE_FOLDER);
		try {
			int folderId = ((DbRepositoryHandler) session).getAdapter().createFolder(((Integer) getId()).intValue(),
			        name);
			String path = AbstractRepositoryHandler.constructPath(this, name);
			LazyConfiguration conf = new LazyConfiguration(new Integer(folderId), path, true, config);

			return new DbRepositoryFolder((DbRepositoryHandler) getRepositoryHandler(), conf);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * After the row is deleted, its id is dropped from the handler's docCache, so getDocumentById
	 * cannot return a stale wrapper for it. This method makes no activity check of its own.
	 */
	protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
		try {
			Integer id = (Integer) doc.getId();
			((DbRepositoryHandler) session).getAdapter().deleteDocument(id.intValue());
			if (((DbRepositoryHandler) session).docCache != null) {
				((DbRepositoryHandler) session).docCache.remove(id);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	protected RepositoryDocument[] getDocumentsInternal() throws IOException {
		checkActivity(RepositoryDocumentActivity.BROWSE_FOLDER);
		try {
			int[] ids = ((DbRepositoryHandler) session).getAdapter().getChildrenIds(delegate.getDocumentIdInternal());
			return initDocuments(ids);
		} catch (StateMachineException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActivityException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Two adapter calls per id, for the name and the directory flag. A child is kept only when the
	 * handler has no filter or the filter accepts it. The LinkedHashSet keeps the adapter's order
	 * and drops wrappers that compare equal.
	 */
	private RepositoryDocument[] initDocuments(int[] docIds) throws SQLException, IOException, StateMachineException,
	        NoSuchActivityException {
		Set docs = new LinkedHashSet();
		for (int i = 0; i < docIds.length; i++) {
			String name = ((DbRepositoryHandler) session).getAdapter().getName(docIds[i]);
			String path = getPathInternal();
			// The root path already ends in a slash: a child "a" of "/" becomes "/a", while under
			// "/x" it becomes "/x/a".
			if ("/".equals(path)) {
				path = path + name;
			} else {
				path = path + "/" + name;
			}
			AbstractDocument doc;
			if (((DbRepositoryHandler) session).getAdapter().isDirectory(docIds[i])) {
				LazyConfiguration conf = new LazyConfiguration(new Integer(docIds[i]), path, true);
				doc = new DbRepositoryFolder((DbRepositoryHandler) getRepositoryHandler(), conf);
			} else {
				LazyConfiguration conf = new LazyConfiguration(new Integer(docIds[i]), path, false);
				doc = new DbRepositoryDocument((DbRepositoryHandler) getRepositoryHandler(), conf);
			}
			DocumentFilter filter = getRepositoryHandler().getFilter();
			if (filter == null || filter.isAccepted(doc)) {
				docs.add(doc);
			}
		}
		return (RepositoryDocument[]) docs.toArray(new RepositoryDocument[docs.size()]);
	}

	/**
	 * The GET_NAME check happens here only; getNameInternal reads the name without it.
	 */
	public String getName() {
		checkActivity(RepositoryDocumentActivity.GET_NAME);
		return delegate.getNameInternal();
	}

	protected String getNameInternal() {
		return delegate.getNameInternal();
	}

	public void setName(String name) throws IOException {
		delegate.setName(name);
	}

	/**
	 * getRootFolder builds a new object each time, so the root test relies on equals, not
	 * identity. Both failure types are logged with this folder's path and rethrown unchanged.
	 */
	public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
		try {
			/*
			 * The root folder has no parent, so we return null for it.
			 */
			if (getRepositoryHandler().getRootFolder().equals(this))
				return null;
			else
				return delegate.getParentDocument();
		} catch (IllegalStateException e) {
			Log.err("Cannot get the parent for " + getPath());
			throw e;
		} catch (IOException e) {
			Log.err("Cannot get the parent for " + getPath());
			throw e;
		}
	}

	public Object getId() {
		return delegate.getId();
	}

	public String getURL() {
		return delegate.getURL();
	}

	public RepositoryHandler getRepositoryHandler() {
		return (RepositoryHandler) session;
	}

	public Date getModificationDate() {
		return delegate.getModificationDate();
	}

	/**
	 * Works on a copy of the inherited set, so that set is left unchanged. Paths starting with
	 * "/.security" also get ImportOldSecurity on the adapter's connection pool. Every folder gets
	 * a DeleteTreeActivity.
	 */
	public Set getActivities() {
		Set activities = new LinkedHashSet(super.getActivities());
		String path = getPath();
		if (path.startsWith("/.security")) {
			ConnectionPool con = ((DbRepositoryHandler) session).getAdapter().getConfiguration().getConnectionPool();
			ImportOldSecurity ios = new ImportOldSecurity(con, getRepositoryHandler());
			activities.add(ios);
		}
		activities.add(new DeleteTreeActivity());
		return activities;
	}
}
