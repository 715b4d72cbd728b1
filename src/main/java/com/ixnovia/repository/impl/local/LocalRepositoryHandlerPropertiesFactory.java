/*
 * Builds a local repository configuration from Properties. The common settings come from the
 * PropertiesFactory superclass and are copied into a DefaultLocalRepositoryConfiguration, then the
 * force-security and mounting-point keys of LocalRepositoryHandler are applied.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.factories.PropertiesFactory;

import java.util.Properties;

public class LocalRepositoryHandlerPropertiesFactory extends PropertiesFactory{

    
    public LocalRepositoryHandlerPropertiesFactory(Properties props) {
        super(props);
    }


    @Override
    public RepositoryConfiguration construct() {
        RepositoryConfiguration superConf = super.construct();
        DefaultLocalRepositoryConfiguration localConf = new DefaultLocalRepositoryConfiguration(superConf);
        
        // Only a case-insensitive "true" turns security on; a missing key or any other value turns
        // it off.
        if ("true".equalsIgnoreCase(props.getProperty(LocalRepositoryHandler.FORCE_SECURITY_KEY)))
                localConf.setForceSecurity(true);
            else 
                localConf.setForceSecurity(false);        
            
        String mppath = props.getProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY);
        // The path is stored as read; an absent key leaves the mounting point null.
        localConf.setMountingPoint(mppath);
        return localConf;
    }

    
    
}
