/*
 * Carries a marshalled remote throwable as an IOException, reporting its message and report text
 * instead of a local stack trace.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ThrowableObject;

import java.io.IOException;

public class RemoteCallException extends IOException {

    private final ThrowableObject t;

    public RemoteCallException(ThrowableObject throwableObject) {
        this.t = throwableObject;
    }

    public RemoteCallException(String message) {
        super(message);
        // Wraps the plain message so that getMessage and printStackTrace behave as they do for a
        // received throwable.
        t = MarshallingUtils.newThrowableObject(message, null);
    }

    public void printStackTrace() {
        System.err.print(t.getReport());
    }

    public String getMessage() {
        return t.getMessage() + "[" + t.getReport() + "]";
    }

}
