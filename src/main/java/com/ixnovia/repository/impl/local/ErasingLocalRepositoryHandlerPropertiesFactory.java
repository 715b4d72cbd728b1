package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;

import java.util.Properties;

/**
 * Builds an erasing configuration from Properties. The local configuration built by the superclass
 * is wrapped, and the erase flag is read from the property key named by
 * ErasingLocalRepositoryHandler.ERASE.
 */
public class ErasingLocalRepositoryHandlerPropertiesFactory extends
		LocalRepositoryHandlerPropertiesFactory {

	public ErasingLocalRepositoryHandlerPropertiesFactory(Properties props) {
		super(props);
	}

	public RepositoryConfiguration construct() {

		LocalRepositoryConfiguration superConfig = (LocalRepositoryConfiguration) super
				.construct();
		// A missing key gives null, which Boolean.valueOf turns into false, so erasing stays off
		// unless the property is "true".
		String erase = props.getProperty(ErasingLocalRepositoryHandler.ERASE);
		return new ErasingLocalRepositoryConfiguration(
				superConfig, Boolean.valueOf(erase).booleanValue());
	}
}
