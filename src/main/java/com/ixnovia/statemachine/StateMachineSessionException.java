/*
 * Reports session failures, such as those declared by StateMachineSession.getMachine and
 * createMachine; its constructors forward message and cause to ActiveSessionException.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveSessionException;

public class StateMachineSessionException extends ActiveSessionException {

    public StateMachineSessionException() {
        super();
    }

    public StateMachineSessionException(String message) {
        super(message);
    }

    public StateMachineSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public StateMachineSessionException(Throwable cause) {
        super(cause);
    }

}
