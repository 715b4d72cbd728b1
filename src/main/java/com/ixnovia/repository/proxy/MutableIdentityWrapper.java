/*
 * Wraps an Identity but sends password and property changes to a RepositoryProxy instead of
 * applying them locally. Each call passes the memento so the proxy can tell which identity is
 * meant. Any RemoteCallException is rethrown as the security package's SecurityException.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.marshalling.messaging.RemoteCallException;
import com.ixnovia.security.Identity;
import com.ixnovia.security.IdentityWrapper;

import java.util.Properties;

/**
 * Class MutableIdentityWrapper
 *
 */
public class MutableIdentityWrapper extends IdentityWrapper {
    private RepositoryProxy proxy;
    /**
     * Opaque token given back to the proxy on every setter call to identify this identity on the
     * remote side.
     */
    private Object memento;

    public MutableIdentityWrapper(RepositoryProxy proxy,Identity ident,
        Object memento) {
        super(ident);
        this.proxy=proxy;
        this.memento=memento;
    }
    

    /**
     * 
     * @param password
     */
    @Override
    public void setPassword (String password) {
        try {
            proxy.setPassword(memento, password);
        } catch (RemoteCallException rce) {
            // Only the remote message is carried into the SecurityException; the
            // RemoteCallException itself is not attached as a cause.
            throw new com.ixnovia.security.SecurityException(rce.getMessage());
        }
    }


    /**
     * 
     * @param key
     * @param value
     */
    @Override
    public void setProperty (String key, String value) {
        try {
            proxy.setIdentitySpecificProperty(memento, key, value);
        } catch (RemoteCallException rce) {
            throw new com.ixnovia.security.SecurityException(rce.getMessage());
        }
    }


    /**
     * 
     * @param subjectProperties
     */
    @Override
    public void setProperties (Properties subjectProperties) {
        try {
            proxy.setIdentitySpecificProperties(memento, subjectProperties);
        } catch (RemoteCallException rce) {
            throw new com.ixnovia.security.SecurityException(rce.getMessage());
        }
    }

}
