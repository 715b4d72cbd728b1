/*
 * An unchecked exception for model registry failures, so methods may throw it without declaring
 * it; its constructors only forward to RuntimeException.
 */
package com.ixnovia.statemachine;

public class StateMachineRegistryException extends RuntimeException {

    public StateMachineRegistryException() {
        super();
    }

    public StateMachineRegistryException(String message) {
        super(message);
    }

    public StateMachineRegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    public StateMachineRegistryException(Throwable cause) {
        super(cause);
    }

}
