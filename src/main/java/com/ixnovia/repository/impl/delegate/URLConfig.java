/*
 * Configures a delegating repository whose root is the folder at rootPath in the repository that
 * dlgConfig describes. getMountingPoint builds a DefaultLinkHandler from rootPath and dlgConfig,
 * opens a session with this configuration's credentials and returns the folder found at rootPath.
 * Both setters must run before getMountingPoint or getMultiUserMode, which read dlgConfig
 * directly. When the session or lookup fails, CannotOpenDelegatedSession is thrown carrying the
 * root path, so callers learn which mount failed without handling checked exceptions.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.repository.DefaultLinkHandler;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public class URLConfig extends DefaultRepositoryConfiguration implements DelegatingConfig {
	
	private String rootPath;
	private RepositoryConfiguration dlgConfig;
	
	public URLConfig() {
		super();
		// Names DelegatingHandler as the session class, so repositories built from this
		// configuration delegate.
		setSessionClassName(DelegatingHandler.class.getName());
	}
	
	public void setRootPath(final String rootPath) {
		this.rootPath = rootPath;
	}
	
	public void setDlgConfig(final RepositoryConfiguration dlgConfig) {
		this.dlgConfig = dlgConfig;
	}

	public RepositoryFolder getMountingPoint() {
		// A new link and a new session are created on every call. The same rootPath serves both as
		// the link path and as the path looked up in the opened session. The session class comes
		// from the delegate configuration.
		final DocumentLink rootLink = new DefaultLinkHandler(rootPath, dlgConfig, dlgConfig.getSessionClassName(), true, null, true);
		try {
			final RepositoryDocument linked = rootLink.createSession(null, getCredentials()).getDocument(rootPath);
			// ClassCastException if the document at rootPath is not a folder.
			return (RepositoryFolder)linked;
		} catch (final IOException e) {
			// Each of the three checked failures becomes the same unchecked exception carrying
			// rootPath.
			throw new CannotOpenDelegatedSession(rootPath, e);
		} catch (final NoSuchRoleException e) {
			throw new CannotOpenDelegatedSession(rootPath, e);
		} catch (final NoSuchUserException e) {
			throw new CannotOpenDelegatedSession(rootPath, e);
		}
	}

	public boolean getMultiUserMode() {
		// Multi-user mode is taken from the delegate configuration, so setDlgConfig must have been
		// called.
		return dlgConfig.getMultiUserMode();
	}
	
	public boolean mustCloseDelegate() {
		return true;
	}
	
	/**
	 * Unchecked base for failures tied to a mount root. Its four constructors mirror
	 * RuntimeException's and also record the root path.
	 */
	public static abstract class Trauma extends RuntimeException {

		private static final long serialVersionUID = 1L;
		
		private final String rootPath;

		protected Trauma(final String rootPath) {
			super();
			this.rootPath = rootPath;
		}

		protected Trauma(final String rootPath,final String message) {
			super(message);
			this.rootPath = rootPath;
		}

		protected Trauma(final String rootPath,final String message, final Throwable cause) {
			super(message, cause);
			this.rootPath = rootPath;
		}

		protected Trauma(final String rootPath,final Throwable cause) {
			super(cause);
			this.rootPath = rootPath;
		}
		
		public String getRootPath() {
			return this.rootPath;
		}
		
	}
	
	/**
	 * Built from a cause only, so the message follows RuntimeException(Throwable): the cause's
	 * toString, or null when the cause is null.
	 */
	public static class CannotOpenDelegatedSession extends Trauma {

		private static final long serialVersionUID = 1L;

		public CannotOpenDelegatedSession(final String rootPath,final Throwable cause) {
			super(rootPath, cause);
		}
		
	}

}
