/*
 * Abstract base for document links that are both marshallable and serializable. Its getPath
 * returns null unless a subclass overrides it.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.repository.DocumentLink;

import java.io.Serializable;

/**
 * Class ProxyLinkHandler
 *
 */
public abstract class ProxyLinkHandler extends AbstractMarshalledObject 
        implements DocumentLink, Serializable {

    /**
     * Method getPath
     *
     *
     * @return
     *
     */
    public String getPath () {
        return null;
    }

}
