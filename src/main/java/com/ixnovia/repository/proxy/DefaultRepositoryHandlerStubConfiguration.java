/*
 * Holds the settings of a repository handler stub on top of the default repository configuration:
 * a flag for starting a call session and a proxy URI. When built from a plain configuration, the
 * flag starts false and the URI null.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;

import java.net.URI;

public class DefaultRepositoryHandlerStubConfiguration extends DefaultRepositoryConfiguration implements RepositoryHandlerStubConfiguration {
	boolean startCallSession;
	URI proxyURI;

	public DefaultRepositoryHandlerStubConfiguration(RepositoryHandlerStubConfiguration config) {
		super(config);
		// Only the flag is copied from the source; proxyURI stays null until setProxyURI is
		// called.
		this.startCallSession=config.getStartCallSession();
	}

	public DefaultRepositoryHandlerStubConfiguration(RepositoryConfiguration config) {
		super(config);
	}

	/**
	 * @see com.ixnovia.repository.proxy.RepositoryHandlerStubConfiguration#getStartCallSession()
	 */
	public boolean getStartCallSession() {
		return startCallSession;
	}

	/**
	 * @see com.ixnovia.repository.proxy.RepositoryHandlerStubConfiguration#setStartCallSession(boolean)
	 */
	public void setStartCallSession(boolean start) {
		startCallSession=start;
	}
	
	/**
	 * @see com.ixnovia.repository.proxy.RepositoryHandlerStubConfiguration#setProxyURI(java.net.URI)
	 */
	public void setProxyURI(URI proxyURI) {
		this.proxyURI=proxyURI;
	}
	
	public URI getProxyURI() {
		return proxyURI;
	}
}
