/*
 * Signals a total parse failure: parseRoot throws it, with no message, when the root element's
 * parser returns null because nothing at the buffer's start matched.
 */
package com.ixnovia.repository.factories.url.parser;

/**
 * Thrown when the source does not match the parser's grammar
 *
 */
public class SourceDoesNotMatchException extends ParseException {
	private static final long serialVersionUID = 1L;

	public SourceDoesNotMatchException() {
        super();
    }

    public SourceDoesNotMatchException(String message) {
        super(message);
    }

    public SourceDoesNotMatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SourceDoesNotMatchException(Throwable cause) {
        super(cause);
    }

}
