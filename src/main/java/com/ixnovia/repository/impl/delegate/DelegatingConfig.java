/*
 * Configuration type that adds a mounting-point folder and a delegate-closing flag to a
 * serializable, XML-serializable repository configuration.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.marshalling.XMLSerializable;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryFolder;

import java.io.Serializable;

public interface DelegatingConfig extends RepositoryConfiguration, Serializable, XMLSerializable {
    
    
    public RepositoryFolder getMountingPoint();
    
    public boolean mustCloseDelegate();
    
}
