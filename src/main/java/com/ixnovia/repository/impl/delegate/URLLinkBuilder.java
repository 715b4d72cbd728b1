/*
 * Turns the properties of a repository URL segment into a URLConfig that mounts a folder of the
 * configuration built so far. Factory supplies one builder per RepositoryURLConfig. build reads
 * the root, user, psw and role properties and either passes on the previous credentials or makes
 * new ones.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.url.RepositoryURLConfig;
import com.ixnovia.repository.factories.url.URLLinkBuilderFactory;
import com.ixnovia.security.UserCredentials;

public class URLLinkBuilder implements com.ixnovia.repository.factories.url.URLLinkBuilder {
	private final RepositoryURLConfig urlConfig;

	public static class Factory implements URLLinkBuilderFactory {
	
		public com.ixnovia.repository.factories.url.URLLinkBuilder createBuilder(final RepositoryURLConfig urlConfig) {
			return new URLLinkBuilder(urlConfig);
		}
		
	}

	public URLLinkBuilder(final RepositoryURLConfig urlConfig) {
		this.urlConfig = urlConfig;
	}

	/**
	 * lastBuilt becomes the delegate configuration, so the result opens its mounting point inside
	 * the repository lastBuilt describes.
	 */
	public RepositoryConfiguration build(final RepositoryConfiguration lastBuilt) {
		final URLConfig conf = new URLConfig();
		conf.setDlgConfig(lastBuilt);
		conf.setRootPath(urlConfig.getProperties().getProperty("root"));
		
		final String user = urlConfig.getProperties().getProperty("user"); //$NON-NLS-1$
		final String psw  = urlConfig.getProperties().getProperty("psw"); //$NON-NLS-1$
		final String role = urlConfig.getProperties().getProperty("role"); //$NON-NLS-1$
		
		// Credentials are inherited only when all three properties are absent. If any one is set,
		// new credentials are built from all three and the missing ones stay null: for example
		// user=u1 alone gives UserCredentials("u1", null, null).
		if (user == null && psw == null && role == null) {
		    conf.setCredentials(lastBuilt.getCredentials());
		} else {
		    final UserCredentials cred = new UserCredentials(user,psw,role);
		    conf.setCredentials(cred);
		}
		return conf;
	}
}
