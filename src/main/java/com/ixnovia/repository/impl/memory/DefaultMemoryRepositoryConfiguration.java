/*
 * Memory repository configuration that adds a force-security flag, false unless set, to the
 * default configuration; the no-argument constructor also names MemoryRepositoryHandler as the
 * session class.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;
import com.ixnovia.security.UserCredentials;

public class DefaultMemoryRepositoryConfiguration extends
        DefaultRepositoryConfiguration implements MemoryRepositoryConfiguration {

    
	/**
	 * Defaults to false.
	 */
	boolean forceSecurity; 

	
	public DefaultMemoryRepositoryConfiguration(String alias,
			UserCredentials credentials, DocumentFilter filter) {
		super(alias, credentials, filter);
	}

	
	public DefaultMemoryRepositoryConfiguration(RepositoryConfiguration config) {
		super(config);
	}


	public DefaultMemoryRepositoryConfiguration() {
        // Only this constructor sets the session class here; the other two leave it as the
        // superclass sets it.
        this.setSessionClassName(MemoryRepositoryHandler.class.getName());
	}


    public void setForceSecurity(boolean force) {
        this.forceSecurity = force;
    }
    

    public void setForceSecurity(String force) {
        // Boolean.valueOf gives true only for a case-insensitive "true"; null or "yes" give false.
        this.forceSecurity = Boolean.valueOf(force).booleanValue();
    }
    
    

    public boolean getForceSecurity() {
        return forceSecurity;
    }
    
    
    

	
}
