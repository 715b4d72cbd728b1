package com.ixnovia.repository.proxy;

import com.ixnovia.repository.RepositoryConfiguration;

import java.net.URI;

/**
 * Class RepositoryHandlerStubConfiguration
 *
 */
public interface RepositoryHandlerStubConfiguration extends RepositoryConfiguration {
    /**
     * Method getStartCallSession
     *
     *
     * @return
     *
     */
    public boolean getStartCallSession ();

    /**
     * Method setStartCallSession
     *
     *
     * @param _startCallSession
     *
     */
    public void setStartCallSession (boolean _startCallSession);

    /**
     * Method getProxyURI
     *
     *
     * @return
     *
     */
    public URI getProxyURI ();

    /**
     * Method setProxyURI
     *
     *
     * @param _proxyURI
     *
     */
    public void setProxyURI (URI _proxyURI);

}
