/*
 * Abstract base for a repository document that is also a security subject and can be marshalled
 * and serialized. Subclasses supply the repository behaviour.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.SecuritySubject;

import java.io.Serializable;

/**
 * Class RepositoryDocumentStub
 *
 */
public abstract class RepositoryDocumentStub extends AbstractMarshalledObject implements RepositoryDocument,SecuritySubject,Serializable {

   
    /* (non-Javadoc)
     * @see com.ixnovia.active.Active#getActivityByName(java.lang.String)
     */
    public Activity getActivityByName(String id)
            throws NoSuchActivityException {
        // Finds nothing: it returns null instead of throwing NoSuchActivityException.
        return null;
    }

    /**
     * Method hasActivityByName
     *
     *
     * @param name
     *
     * @return
     *
     */
    public boolean hasActivityByName (String name) {
        // Always reports that no activity by that name exists.
        return false;
    }

}
