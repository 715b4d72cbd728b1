/*
 * Checked exception for name register lookups and updates, offering the four standard Exception
 * constructors for message and cause.
 */
package com.ixnovia.marshalling.objects;

public class NameRegisterException extends Exception {
	public NameRegisterException() {
		super();
	}

	public NameRegisterException(String message) {
		super(message);
	}

	public NameRegisterException(String message, Throwable cause) {
		super(message, cause);
	}

	public NameRegisterException(Throwable cause) {
		super(cause);
	}
}
