/*
 * Represents a repository document kept in a database. Name, modification time, size, parent and
 * content are read and written through the adapter of the owning DbRepositoryHandler, keyed by the
 * document's Integer id. setName, getModificationDate and the content streams first pass
 * checkActivity, and the streams are wrapped in the filter manager's input or output chain. The
 * parent folder is built anew as a DbRepositoryFolder on each request.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.metadata.PersistentlyAnnotated;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;

public class DbRepositoryDocument extends AbstractDocument implements PersistentlyAnnotated {
	
	public DbRepositoryDocument(DbRepositoryHandler handler, LazyConfiguration conf) throws StateMachineException, NoSuchActivityException {
		super(handler, conf);
	}

	/**
	 * Stores the time as epoch milliseconds; an SQLException is rethrown as RuntimeException.
	 */
	void updateModificationTime(Date time) throws IOException {
		try {
			((DbRepositoryHandler) session).getAdapter().updateModifiedTimestamp(getDocumentIdInternal(), time.getTime());
		} catch(SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * getId must hold an Integer; any other type fails here with ClassCastException.
	 */
	int getDocumentIdInternal() {
		return ((Integer)(getId())).intValue();
	}

	/**
	 * Makes no activity check. SQL and IO failures are printed and turned into
	 * IllegalStateException carrying only the message.
	 */
	protected String getNameInternal() {
		try {
			return((DbRepositoryHandler) session).getAdapter().getName(getDocumentIdInternal());
		} catch(SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		} catch(IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Order of steps: activity check, name check, then the handler's onSetName hook, which may
	 * replace the name. The name it returns is the one checked for duplicates and stored in the
	 * superclass and the database.
	 */
	public void setName(String name) throws IOException {	
	    checkActivity(RepositoryDocumentActivity.SET_NAME);
		checkName(name);
		
		name = ((AbstractRepositoryHandler) getRepositoryHandler()).fireOnSetName(this, name);
		
		Throwable t = null;
		try {
			// The duplicate check comes before the name is set on the superclass, so a refused
			// name leaves the document as it was.
			if (((DbRepositoryHandler) session).getAdapter().exists(((Integer)getParentDocument().getId()).intValue(), name)) {
				// The duplicate check is made among the documents whose parent has the parent
				// folder's id.
				throw new IOException("There already exist the document having the name '"+name+"'.");
			}
			super.setName(name);
			((DbRepositoryHandler) session).getAdapter().setName(getDocumentIdInternal(), name);
		}
		catch(IOException e) {
			t = e;
			throw e;
		}
		catch(SQLException e) {
			// An SQL failure is reported as IOException carrying only the message text.
			t = new IOException(e.getMessage());
			throw (IOException) t;
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			t = e;
			throw e;
		}
		catch(Throwable e) {
			e.printStackTrace();
			// Any other Throwable, such as an Error, is printed but not rethrown, so the method
			// returns normally.
			t = e;
		}
	}

	public Date getModificationDate() {
		   // SQL and IO failures become IllegalStateException after the stack trace is printed.
		   checkActivity(RepositoryDocumentActivity.GET_MODIF_DATE);
		   try {
			   return((DbRepositoryHandler) session).getAdapter().getDate(getDocumentIdInternal());
		   } catch(SQLException e) {
			   e.printStackTrace();
			   throw new IllegalStateException(e.getMessage());
		   } catch(IOException e) {
			   e.printStackTrace();
			   throw new IllegalStateException(e.getMessage());
		   }
	}

	/**
	 * Returns -1 for any failure while reading the size, and makes no activity check.
	 */
	public long getSize() {
		try {
			return ((DbRepositoryHandler) session).getAdapter().getSize(getDocumentIdInternal());
		}
		catch(Exception e) {
			Log.err(e);
			return -1;
		}
	}

	/**
	 * A negative parent id from the adapter marks a top-level document and gives null. Otherwise a
	 * new folder object is built from the boxed parent id and the path from constructParentPath.
	 * Checked SQL and state-machine errors become RuntimeException.
	 */
	public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
		try {
			int parentId = ((DbRepositoryHandler) session).getAdapter().getParent(getDocumentIdInternal());
			if (parentId < 0) {
				return null;
			}
			String parentPath = constructParentPath();
			LazyConfiguration conf = new LazyConfiguration(new Integer(parentId), parentPath, true);
			return new DbRepositoryFolder((DbRepositoryHandler) getRepositoryHandler(), conf);

		} catch(SQLException e) {
			throw new RuntimeException(e);
		} catch(StateMachineException e) {
			throw new RuntimeException(e);
		} catch(NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries the adapter's streaming read first. An adapter that throws
	 * UnsupportedOperationException falls back to readBuffer, which loads the whole content into
	 * memory. SQL errors become IOException with the cause kept.
	 */
	private InputStream getInputStreamInternal() throws IOException, com.ixnovia.security.SecurityException {
		checkActivity(RepositoryDocumentActivity.READ);
		try {
			try {
				return ((DbRepositoryHandler) session).getAdapter().getInputStream(getDocumentIdInternal());
			}
			catch(UnsupportedOperationException ue) {
				return new ByteArrayInputStream(((DbRepositoryHandler) session).getAdapter().readBuffer(getDocumentIdInternal()));
			}
		} catch(SQLException e) {
			IOException ioException = new IOException();
			ioException.initCause(e);
			throw ioException;
		}
	}

	/**
	 * The input filter chain is applied on top of the raw stream after the READ check.
	 */
	public InputStream getInputStream() throws IOException {
		InputStream is = getInputStreamInternal();
		return 
			getFilterManager().
				createInputChain().
				doInputFilter(is);
	}

	/**
	 * The WRITE check runs before the adapter stream is opened, and the caller receives the output
	 * filter chain wrapped around that stream.
	 */
	public OutputStream getOutputStream() throws IOException {
		checkActivity(RepositoryDocumentActivity.WRITE);
		try {
			OutputStream os = ((DbRepositoryHandler) session).getAdapter().getOutputStream(getDocumentIdInternal());
			return 
				getFilterManager().
					createOutputChain().
						doOutputFilter(os);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appending is refused with UnsupportedOperationException; false writes through
	 * getOutputStream().
	 */
	public OutputStream getOutputStream(boolean append) throws IOException {
		if (append)
			throw new UnsupportedOperationException ("unsupported");
		return getOutputStream();
	}

	public RepositoryHandler getRepositoryHandler() {
		return (RepositoryHandler)session;
	}

	/**
	 * Calls getPathInternal and turns its IOException into a RuntimeException.
	 */
	String getPathNotSecured() {
		try {
			return super.getPathInternal();
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
}
