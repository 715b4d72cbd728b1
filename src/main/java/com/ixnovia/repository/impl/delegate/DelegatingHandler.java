/*
 * Presents a folder of another repository, the mounting point, as the root of this repository. The
 * constructor builds a DelegatingAdministrator around the folder the configuration supplies, and
 * later lookups read that folder back from the administrator. Navigation wraps each document of
 * the underlying repository in a new DelegatingDocument or DelegatingFolder bound to this handler.
 * Listener and service lookups are forwarded to the underlying repository's handler. Closing shuts
 * this handler first and then, if the configuration asks for it, the underlying handler.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.NoSuchServiceException;
import com.ixnovia.active.Service;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public class DelegatingHandler extends AbstractRepositoryHandler {
	
	/**
	 * Wrapper for the mounting point, created on the first getRootFolder call and reused after
	 * that.
	 */
	private DelegatingFolder root;
	
	/**
	 * Static because it runs inside the super(...) call, before the instance exists. The
	 * configuration must be a DelegatingConfig or the cast fails with ClassCastException; the
	 * folder it returns is handed to DelegatingAdministrator.
	 */
	private static RepositoryAdministrator createAdministrator(final DelegatingConfig config) {
		final RepositoryFolder folder = config.getMountingPoint();
		final RepositoryHandler repositoryHandler = folder.getRepositoryHandler();
		final RepositoryAdministrator repositoryAdministrator = repositoryHandler.getRepositoryAdministrator();
		return new DelegatingAdministrator(repositoryAdministrator,folder);
	}
	
	public DelegatingHandler(final RepositoryConfiguration config) throws NoSuchRoleException, NoSuchUserException, SecuritySessionContainerAdministratorException {
		super(config,createAdministrator((DelegatingConfig)config));
	}
	
	/**
	 * Reads the folder from the administrator built at construction, not from the configuration;
	 * both configurations in this package open a new session on every getMountingPoint call.
	 */
	private RepositoryFolder getMountingPoint() {
		return (((DelegatingAdministrator)getRepositoryAdministrator()).getDelegatedRootFolder());
	}

	public void close() 
	{
		// This handler's own state is closed first, and only then the underlying handler; both
		// configurations here return true from mustCloseDelegate.
		super.close();
		if (((DelegatingConfig)getConfiguration()).mustCloseDelegate()) {
			getMountingPoint().getRepositoryHandler().close();
		}
	}
	
	/**
	 * Null maps to null. Each call makes a new wrapper, so two calls for the same underlying
	 * folder give two distinct objects.
	 */
	public DelegatingFolder toDelegatingFolder(final RepositoryFolder folder) {
		return folder==null ? null : new DelegatingFolder(this, folder);
	}

	public DelegatingDocument toDelegatingDocument(final RepositoryDocument document) {
		return document==null ? null : new DelegatingDocument(this, document);
	}
	
	/**
	 * Folders are tested first so that a folder is wrapped as a DelegatingFolder, which is
	 * returned here through its DelegatingDocument type.
	 */
	public DelegatingDocument toDelegating(final RepositoryDocument doc) {
		if (doc instanceof RepositoryFolder) {
			return toDelegatingFolder((RepositoryFolder)doc);
		} else {
			return toDelegatingDocument(doc);
		}
	}
	
	public RepositoryFolder getRootFolder() {
		// Lazy and unsynchronized: the first call wraps the mounting point and later calls return
		// the same wrapper.
		if (root==null) {
			root = toDelegatingFolder(getMountingPoint());
		}
		return root;
	}

	/**
	 * The listener and service lookups below answer from the mounted repository's handler,
	 * whether or not getRootFolder() has been called.
	 */
	public ActiveSessionListener[] getListeners() {
		return getMountingPoint().getRepositoryHandler().getListeners();
	}

	public ActiveSessionListener getListener(String alias) {
		return getMountingPoint().getRepositoryHandler().getListener(alias);
	}

	public ActiveSessionListener[] getListeners(Class lclass) {
		return getMountingPoint().getRepositoryHandler().getListeners(lclass);
	}

	public Service[] getServices() {
		return getMountingPoint().getRepositoryHandler().getServices();
	}

	public Service getService(String alias) {
		return getMountingPoint().getRepositoryHandler().getService(alias);
	}

	public Service getServiceById(String sid) throws NoSuchServiceException {
		return getMountingPoint().getRepositoryHandler().getServiceById(sid);
	}

	public boolean hasServiceById(String sid) {
		return getMountingPoint().getRepositoryHandler().hasServiceById(sid);
	}

	public DelegatingFolder getParentDocument(final DelegatingDocument document) throws IllegalStateException, IOException {
		final RepositoryFolder mountingPoint = getMountingPoint();
		final RepositoryDocument delegator = document.getDelegate();
		// At the mounting point the answer is null, so moving upward stops at this repository's
		// root and the underlying repository's ancestors stay hidden.
		if (mountingPoint.equals(delegator)) {
			return null;
		}
		return toDelegatingFolder(delegator.getParentDocument());
	}

	public DelegatingDocument getChild(final DelegatingFolder folder,final String name) throws IOException  {
		// If the underlying folder returns null for the name, toDelegating passes the null
		// through.
		final RepositoryDocument document = folder.getFolderDelegator().getDocument(name);
		return toDelegating(document);
	}
	
	public DelegatingDocument[] getChildrens(final DelegatingFolder folder) throws IOException {
		final RepositoryDocument[] documents =  folder.getFolderDelegator().getDocuments();
		// Same length and order as the underlying listing; a null entry stays null.
		final DelegatingDocument[] dds = new DelegatingDocument[documents.length];
		for (int i = 0; i < documents.length; i++) {
			dds[i] = toDelegating(documents[i]);
		}
		return dds;
	}

}
