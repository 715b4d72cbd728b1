/*
 * Configures a delegating repository whose root is a folder reached through a link document stored
 * in the context repository. setPathToLinkInContextRepository resolves the link at once, and
 * getMountingPoint and getMultiUserMode both read that link. The path setter must therefore be
 * called before either of them, otherwise the link is still null and they throw
 * NullPointerException. rootInLinkedRepository selects the folder inside the linked repository.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public class PropsDelegatingConfig extends DefaultRepositoryConfiguration implements DelegatingConfig {
	
	private String pathToLinkInContextRepository;
	private String rootInLinkedRepository;
	/**
	 * Link resolved from pathToLinkInContextRepository; null until the setter succeeds.
	 */
	private DocumentLink link;
	
	public PropsDelegatingConfig() {
		super();
		// The session class name makes a repository built from this configuration a
		// DelegatingHandler.
		setSessionClassName(DelegatingHandler.class.getName());
	}

	public String getPathToLinkInContextRepository() {
		return pathToLinkInContextRepository;
	}

	public void setPathToLinkInContextRepository(final String pathToLinkInContextRepository) throws IOException {
		// The path is stored before the lookup, so if the lookup throws IOException the new path
		// is kept but the link from the previous call stays in place.
		this.pathToLinkInContextRepository = pathToLinkInContextRepository;
		final RepositoryDocument linkDoc = RepositoryController.getDocument(pathToLinkInContextRepository);
		this.link = linkDoc.resolveAsLink();
	}

	public String getRootInLinkedRepository() {
		return rootInLinkedRepository;
	}

	public void setRootInLinkedRepository(final String rootInLinkedRepository) {
		this.rootInLinkedRepository = rootInLinkedRepository;
	}

	public RepositoryFolder getMountingPoint() {
		try {
			// Opens a new session on the link on every call, with both arguments null. If the
			// document at rootInLinkedRepository is not a folder, the cast throws
			// ClassCastException. The checked exceptions are rethrown unchecked so the method
			// keeps its signature.
			return (RepositoryFolder)link.createSession(null, null).getDocument(rootInLinkedRepository);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		} catch (final NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (final NoSuchUserException e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean getMultiUserMode() {
		// Multi-user mode is taken from the linked repository's configuration, not from this one.
		return link.getConfiguration().getMultiUserMode();
	}

	public boolean mustCloseDelegate() {
		return true;
	}


}
