package com.ixnovia.active;

/**
 * Thrown when an active session cannot create, remove or select an active entity.
 */
public class ActiveSessionException extends RuntimeException {

    /**
     * Unchecked, so callers of a session need not declare it; the constructors only pass their
     * arguments on.
     */
    public ActiveSessionException() {
    }

    public ActiveSessionException(String message) {
        super(message);
    }

    public ActiveSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActiveSessionException(Throwable cause) {
        super(cause);
    }
}
