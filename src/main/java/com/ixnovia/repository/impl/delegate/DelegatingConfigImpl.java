/*
 * Starts from the configuration of the delegate folder's repository handler. It then sets
 * DelegatingHandler as the session class and replaces the listener and service configuration maps
 * with empty ones. getMountingPoint returns the delegate folder, and mustCloseDelegate always
 * returns false.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;

import java.util.Collection;
import java.util.Collections;

public class DelegatingConfigImpl extends DefaultRepositoryConfiguration implements DelegatingConfig {

    
    private final RepositoryFolder delegate;
    
    
    public DelegatingConfigImpl(RepositoryFolder delegate){
        // The delegate and its repository handler must be non-null; otherwise construction fails
        // with NullPointerException before any field is set.
        super(delegate.getRepositoryHandler().getConfiguration());
        setSessionClassName(DelegatingHandler.class.getName());
        
        this.delegate = delegate;
        //the listener and service configurations copied from the delegated repository are cleared
        listConfigs = Collections.emptyMap();
        serviceConfigs = Collections.emptyMap();
    }
    
    
    
    public RepositoryFolder getMountingPoint(){
        return delegate;
    }
    
    
    public boolean mustCloseDelegate(){
        return false;
    }
    
    @Override
    public Collection getListenerConfigurations(){
        return super.getListenerConfigurations();
    }
    
    
}
