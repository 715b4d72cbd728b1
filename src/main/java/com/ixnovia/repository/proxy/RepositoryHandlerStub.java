/*
 * Abstract base for a serializable object that is both a security subject and a call session. Its
 * two activity-by-name methods find nothing until a subclass overrides them.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.messaging.CallSession;
import com.ixnovia.security.SecuritySubject;

import java.io.Serializable;

/**
 * Class RepositoryHandlerStub
 *
 */
public abstract class RepositoryHandlerStub implements SecuritySubject,Serializable,CallSession {

    /* (non-Javadoc)
     * @see com.ixnovia.active.Active#getActivityByName(java.lang.String)
     */
    public Activity getActivityByName(String id)
            throws NoSuchActivityException {
        // Returns null for every id rather than throwing NoSuchActivityException.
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
        // Always false, consistent with getActivityByName finding nothing.
        return false;
    }
}
