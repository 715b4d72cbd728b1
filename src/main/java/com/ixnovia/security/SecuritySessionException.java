/*
 * Security session failure, a kind of StateMachineSessionException that createSubject declares;
 * its four constructors pass message and cause through unchanged.
 */
package com.ixnovia.security;

import com.ixnovia.statemachine.StateMachineSessionException;

public class SecuritySessionException extends StateMachineSessionException {

    public SecuritySessionException() {
    }

    public SecuritySessionException(String message) {
        super(message);
    }

    public SecuritySessionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecuritySessionException(Throwable cause) {
        super(cause);
    }
}
