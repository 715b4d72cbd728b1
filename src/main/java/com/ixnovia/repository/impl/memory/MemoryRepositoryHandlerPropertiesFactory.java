package com.ixnovia.repository.impl.memory;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.factories.PropertiesFactory;

import java.util.Properties;

/**
 * RepositoryHandlerFactory, that constructs MemoryRepositoryHandlers configurations, on the basis
 * of properties.
 */
public class MemoryRepositoryHandlerPropertiesFactory extends PropertiesFactory {

    /**
     * Property-based factory that adds the force-security flag to the common repository
     * configuration.
     */
    public RepositoryFolder currentFolder;

    /**
     * Creates new instance of this factory, with given properties source.
     */
    public MemoryRepositoryHandlerPropertiesFactory(Properties props) {
        super(props);
    }

    /**
     * Constructs MemoryRepositoryHandlers configuration from given properties.
     */
    public RepositoryConfiguration construct() {
        RepositoryConfiguration superConf = super.construct();

        DefaultMemoryRepositoryConfiguration memConf = new DefaultMemoryRepositoryConfiguration(superConf);
        // Only the value "true", in any case, enables forced security; a missing or other value
        // disables it.
        if ("true".equalsIgnoreCase(props.getProperty(MemoryRepositoryHandler.FORCE_SECURITY_KEY))) {
            memConf.setForceSecurity(true);
        } else {
            memConf.setForceSecurity(false);
        }

        return memConf;
    }
}
