/*
 * Client-side view of one repository document whose data lives behind a RepositoryProxy EJB. Most
 * reads and writes go to the proxy of the owning RepositoryHandlerStub, together with the
 * DocumentSessionMemento that names this document. Name, path, modification date and parent are
 * fetched once and then served from fields. URL, content type, streams and activity data are asked
 * for on every call. Where an inherited signature cannot declare a remote failure, it becomes an
 * unchecked exception, sometimes after logging. Methods that already throw IOException let
 * RemoteException pass, since it is an IOException subtype.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RepositoryDocumentStub extends AbstractDocument {

	/**
	 * Handle sent with each proxy call to say which document and session is meant; getId also
	 * reads its id from here.
	 */
	DocumentSessionMemento memento;

	/**
	 * Built once per stub and returned by getSecurityAdministrator; it receives this stub before
	 * the constructor has assigned memento.
	 */
	protected final AdministratorStub admin;

	/**
	 * Cache for getModificationDate; it is assigned only there, so once set this class never
	 * fetches it again.
	 */
	Date modDate;

	/**
	 * Cache for getPath, filled on the first successful remote answer.
	 */
	String path;

	/**
	 * Cached parent folder stub; it stays null when the proxy reports no parent, so that lookup is
	 * repeated on each call.
	 */
	RepositoryFolder parent;

	public RepositoryDocumentStub(DocumentSessionMemento memento, RepositoryHandlerStub session, LazyConfiguration config) throws StateMachineException, NoSuchActivityException {
		super(session, config);
		admin = new AdministratorStub(this);
		this.memento = memento;
	}

	DocumentSessionMemento getMemento() {
		return memento;
	}

	/**
	 * Sibling classes use this shortcut; every cast of session in this class assumes it is a
	 * RepositoryHandlerStub.
	 */
	RepositoryProxy getProxy() {
		return ((RepositoryHandlerStub) session).getProxy();
	}

	public Object getId() {
		return memento.getId();
	}

	public String getNameInternal() {
		if (name != null) {
			return name;
		}
		// The first call asks the server; a null answer is not cached, so the next call asks
		// again.
		try {
			name = ((RepositoryHandlerStub) session).getProxy().getName(getMemento());
			return name;
		} catch (RemoteException e) {
			// The inherited signature has no checked exceptions, so the failure is logged and
			// rethrown unchecked with only the remote message.
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Renames on the server first; the inherited local name is updated only when that call returns
	 * normally.
	 */
	public void setName(String name) throws IOException {
		((RepositoryHandlerStub) session).getProxy().setName(getMemento(), name);
		super.setName(name);
	}

	public DocumentLink createDocumentLink() {
		try {
			// Each call builds a new link handler; a RemoteException from its construction is
			// wrapped unchecked.
			return new EJBLinkHandler(this);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public DocumentLink resolveAsLink() {
		try {
			// The server resolves this document as a link and answers with the target's memento.
			DocumentSessionMemento memento = ((RepositoryHandlerStub) session).getProxy().resolveAsLink(getMemento());
			// The handler's configuration must be an EJBRepositoryConfiguration, or this cast
			// throws ClassCastException; the resolved memento is set on the new configuration
			// object.
			DefaultEJBRepositoryConfiguration config = new DefaultEJBRepositoryConfiguration((EJBRepositoryConfiguration) ((RepositoryHandlerStub) session).getConfiguration());
			config.setSessionMemento(memento);
			return new EJBLinkHandler(this, config);
		} catch (RemoteException e) {
			Log.err(e);
			// Callers must allow for a null link when the remote call fails.
			return null;
		}
	}

	public String getPath() {
		if (path != null) {
			return path;
		}
		try {
			path = ((RepositoryHandlerStub) session).getProxy().getPath(getMemento());
			return path;
		} catch (RemoteException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
		if (parent != null) {
			return parent;
		}

		// No catch here: a RemoteException is an IOException and leaves through the declared
		// throws clause.
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().getParent(getMemento());
		if (mem == null) {
			return null;
		}
		// The server's memento decides which stub is built; this cast requires it to be a folder.
		parent = (RepositoryFolder) mem.newStub(((RepositoryHandlerStub) session));
		return parent;
	}

	public String getURL() {
		try {
			// Not cached, unlike getPath, so every call is a remote round trip.
			return ((RepositoryHandlerStub) session).getProxy().getURL(getMemento());
		} catch (RemoteException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getContentType() {
		try {
			return ((RepositoryHandlerStub) session).getProxy().getContentType(getMemento());
		} catch (RemoteException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	public InputStream getInputStream() throws IOException {
		return ((RepositoryHandlerStub) session).getProxy().getInputStream(getMemento());
	}

	public OutputStream getOutputStream() throws IOException {
		RemoteOutputStream ros = ((RepositoryHandlerStub) session).getProxy().getOutputStream(getMemento());
		// The stream is bound to this document before it is returned; the append overload below
		// does the same.
		ros.setDocument(this);
		return ros;
	}

	public OutputStream getOutputStream(boolean append) throws IOException {
		RemoteOutputStream ros = ((RepositoryHandlerStub) session).getProxy().getOutputStream(getMemento(), append);
		ros.setDocument(this);
		return ros;
	}

	public RepositoryHandler getRepositoryHandler() {
		return (RepositoryHandlerStub) session;
	}

	public Date getModificationDate() {
		if (modDate != null) {
			return modDate;
		}
		try {
			modDate = ((RepositoryHandlerStub) session).getProxy().getModificationDate(getMemento());
			return modDate;
		} catch (RemoteException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	public ActivityGuard getActivityGuard() {
		((RepositoryHandlerStub) session).checkProxy();
		// The guard stub is built here without a proxy call, after checkProxy has confirmed that a
		// session exists.
		return new ActivityGuardStub(this);
	}

	public Activity getActivity(String actId) {
		((RepositoryHandlerStub) session).checkProxy();
		try {
			// Sends the version stored by setActivityVersion for this id, or null if none was
			// stored.
			return ((RepositoryHandlerStub) session).getProxy().getActivity(getMemento(), actId, getActivityVersion(actId));
		} catch (RemoteException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public Role getOwnerRole() {
		((RepositoryHandlerStub) session).checkProxy();
		try {
			// The server returns only a role name, which the handler's role factory resolves to a
			// Role; either failure becomes a RuntimeException.
			String ownerRoleName = ((RepositoryHandlerStub) session).getProxy().getOwnerRole(getMemento());
			return getRepositoryHandler().getRoleFactory().getRole(ownerRoleName);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		}
	}

	public SecuritySubjectAdministrator getSecurityAdministrator() {
		return admin;
	}

	/***
	 * The size is not obtained from the remote side; always -1 (unknown).
	 */
	@Override
	public long getSize() {
		return -1;
	}

	public Metadata[] getActivityVersions(String activityId) {
		((RepositoryHandlerStub) session).checkProxy();
		try {
			return ((RepositoryHandlerStub) session).getProxy().getActivityVersions(getMemento(), activityId);
		} catch (RemoteException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Held only on the client; it reaches the server only as the version argument of getActivity.
	 * Storing an id again overwrites its earlier version.
	 */
	private Map activitiesVersions = new HashMap();

	public void setActivityVersion(String activityId, String versionId) {
		activitiesVersions.put(activityId, versionId);
	}

	public String getActivityVersion(String activityId) {
		return (String) activitiesVersions.get(activityId);
	}

	public Set getActivities() {
		((RepositoryHandlerStub) session).checkProxy();
		try {
			return ((RepositoryHandlerStub) session).getProxy().getActivities(getMemento());
		} catch (RemoteException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

}
