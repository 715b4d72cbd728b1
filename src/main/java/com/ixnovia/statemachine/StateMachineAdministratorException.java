/*
 * Reports administrator failures of a state machine; each of the four constructors hands its
 * message or cause unchanged to ActiveAdministratorException.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveAdministratorException;

public class StateMachineAdministratorException extends ActiveAdministratorException {

	public StateMachineAdministratorException() {
		super();
	}

	public StateMachineAdministratorException(String message) {
		super(message);
	}

	public StateMachineAdministratorException(String message, Throwable cause) {
		super(message, cause);
	}

	public StateMachineAdministratorException(Throwable cause) {
		super(cause);
	}

}
