/*
 * Builds a repository configuration from properties: the base PropertiesFactory result is wrapped
 * in a DefaultEJBRepositoryConfiguration, whose environment is set to the same properties.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.PropertiesFactory;

import java.util.Properties;

public class RepositoryHandlerStubPropertiesFactory extends PropertiesFactory {

	public RepositoryHandlerStubPropertiesFactory(Properties props) {
		super(props);
	}

	public com.ixnovia.repository.RepositoryConfiguration construct() {
		RepositoryConfiguration superConf = super.construct();
		DefaultEJBRepositoryConfiguration ejbConf = new DefaultEJBRepositoryConfiguration(superConf);
		ejbConf.setEnvironment(props);
		return ejbConf;
	}

}
