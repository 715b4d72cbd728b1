/*
 * Exception for distributable activity failures, declared by createStub; its four constructors
 * pass message and cause through to ExecutableActivityException.
 */
package com.ixnovia.security;

import com.ixnovia.active.ExecutableActivityException;

public class DistributableActivityException extends ExecutableActivityException {

    public DistributableActivityException() {
    }

    public DistributableActivityException(String message) {
        super(message);
    }

    public DistributableActivityException(String message, Throwable cause) {
        super(message, cause);
    }

    public DistributableActivityException(Throwable cause) {
        super(cause);
    }
}
