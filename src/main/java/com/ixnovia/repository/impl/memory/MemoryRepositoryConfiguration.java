/*
 * Configuration contract for memory repositories that adds a force-security flag.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.repository.RepositoryConfiguration;

public interface MemoryRepositoryConfiguration extends RepositoryConfiguration {
    
    
    public abstract void setForceSecurity(boolean force);

    public abstract boolean getForceSecurity();

}
