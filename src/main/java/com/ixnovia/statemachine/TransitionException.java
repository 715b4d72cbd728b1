package com.ixnovia.statemachine;

/**
 * Thrown when a transition of a state machine cannot be fired.
 */
public class TransitionException extends RuntimeException {

    /**
     * Unchecked, so callers firing a transition need not declare it.
     */
    public TransitionException(String message) {
        super(message);
    }

    public TransitionException(Throwable cause) {
        super(cause);
    }
}
