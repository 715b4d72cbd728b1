package com.ixnovia.model.condparser;

/**
 * Raised when a state condition cannot be evaluated against a stamp, e.g. when
 * the condition names more regions than the stamp has.
 */
public class InterpreterException extends Exception {
	/**
	 * Fixed, so serialized instances stay readable after the class is rebuilt.
	 */
	private static final long serialVersionUID = 1L;

	public InterpreterException(String message) {
		super(message);
	}
}
