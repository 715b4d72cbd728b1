/*
 * Checked exception with the four standard constructors plus three that also accept a source
 * object; only the message and cause are passed on to Exception.
 */
package com.ixnovia.marshalling.objects;

public class RScriptException extends Exception {

	public RScriptException() {
		super();
	}

	public RScriptException(String message) {
		super(message);
	}

	public RScriptException(String message, Throwable cause) {
		super(message, cause);
	}

	public RScriptException(Throwable cause) {
		super(cause);
	}
	
	public RScriptException(Object from, String message) {
		super(message);
	}

	public RScriptException(Object from, String message, Throwable cause) {
		super(message, cause);
	}

	public RScriptException(Object from, Throwable cause) {
		super(cause);
	}
}
