/*
 * Client-side repository handler whose proxy and root memento are held by a
 * RepositoryAdministratorStub built from the EJB configuration. Document and folder stubs reach
 * the server through getProxy here. checkProxy turns a missing proxy into a SecurityException.
 * Root folder and UUID are fetched once and then cached.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

public class RepositoryHandlerStub extends AbstractRepositoryHandler implements Serializable {

	RepositoryFolderStub root;

	public static final String SERVER_SIDE_CONTEXT = "com.ixnovia.repository.ejb.server_side_context";

	private Object uuid;

	public RepositoryHandlerStub(RepositoryConfiguration config) throws SecuritySessionContainerAdministratorException, NoSuchUserException, NoSuchRoleException {
		// The configuration must be an EJBRepositoryConfiguration; this cast is evaluated before
		// the superclass constructor runs.
		super(config, new RepositoryAdministratorStub(((EJBRepositoryConfiguration) config)));
	}

	public RepositoryConfiguration getConfiguration() {
		return config;
	}

	void checkProxy() throws com.ixnovia.security.SecurityException {
		if (getProxy() == null) {
			throw new com.ixnovia.security.SecurityException("SecuritySession is closed. Log in first.");
		}
	}

	RepositoryProxy getProxy() {
		return ((RepositoryAdministratorStub) getContainerAdministrator()).getProxy();
	}

	public RepositoryFolder getRootFolder() {
		if (root == null) {
			// Built on the first call from the administrator's root memento; the cast requires
			// that memento to yield a folder stub.
			root = (RepositoryFolderStub) ((RepositoryAdministratorStub) getContainerAdministrator()).getRootMemento().newStub(this);
		}
		return root;
	}

	public RepositoryDocument getDocumentById(Object id) throws IOException, NoSuchActiveException {
		checkProxy();
		// The lookup starts from the root memento, whichever folder is current.
		DocumentSessionMemento mem = getProxy().getDocumentById(((RepositoryAdministratorStub) getContainerAdministrator()).getRootMemento(), id);
		if (mem == null) {
			return null;
		}
		return mem.newStub(this);
	}

	public Object getUUID() {
		if (uuid != null) {
			return uuid;
		}
		try {
			// Asked with the root memento; a RemoteException becomes a RuntimeException, and a
			// null answer is not cached.
			uuid = getProxy().getUUID(((RepositoryAdministratorStub) getContainerAdministrator()).getRootMemento());
			return uuid;
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
}
