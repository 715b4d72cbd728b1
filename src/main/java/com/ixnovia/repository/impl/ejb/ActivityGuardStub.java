/*
 * Client-side guard that asks the remote proxy whether an activity is allowed on one document,
 * which the remote side identifies by the document's memento.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.util.Log;

import java.rmi.RemoteException;

public final class ActivityGuardStub implements ActivityGuard {

    private RepositoryDocumentStub doc;

    public ActivityGuardStub(RepositoryDocumentStub doc) {
	this.doc = doc;
    }

    public boolean allowed(Activity activity) {
	// A null proxy means the security session is closed, so the check fails at once with a
	// SecurityException and no remote call is made.
	if (doc.getProxy() == null) {
	    throw new com.ixnovia.security.SecurityException("Activity guard is invalid because "
		    + "the security session is closed. Log in first.");
	}
	try {
	    RepositoryProxy proxy = doc.getProxy();
	    return proxy.activityAllowed(doc.getMemento(), activity);
	} catch (RemoteException e) {
	    // The RemoteException is logged and rethrown as IllegalStateException with only its
	    // message; the cause itself is not attached.
	    Log.err(e);
	    throw new IllegalStateException(e.getMessage());
	}
    }

}
