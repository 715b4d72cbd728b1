package com.ixnovia.statemachine;

/**
 * Thrown when a state machine or its administrator cannot be used.
 */
public class StateMachineException extends Exception {

    /**
     * A checked exception, unlike TransitionException.
     */
    public StateMachineException(String message) {
        super(message);
    }

    /**
     * The message is the cause's string form.
     */
    public StateMachineException(Throwable cause) {
        super(cause);
    }
}
