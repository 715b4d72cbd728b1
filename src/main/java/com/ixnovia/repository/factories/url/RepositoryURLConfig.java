/*
 * Immutable pair of a repository implementation name and its properties, passed to link builder
 * factories.
 */
package com.ixnovia.repository.factories.url;

import java.util.Properties;

public class RepositoryURLConfig {
	/**
	 * The reference is final but the `Properties` object is shared, not copied, so changes by the
	 * caller show through.
	 */
	private final Properties props;

	private String implName;

	public RepositoryURLConfig(String implName, Properties props) {
		this.implName = implName;
		this.props = props;
	}

	public String getRepositoryImplName() {
		return implName;
	}

	public Properties getProperties() {
		return props;
	}
}
