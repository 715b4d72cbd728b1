package com.ixnovia.repository.factories.url.parser;

/**
 * Base of the checked exceptions raised when a source cannot be parsed by a
 * grammar element (see {@link ParserHelper#parseRoot(GrammarElement, Buffer)}).
 *
 */
public class ParseException extends Exception {
    /**
     * Fixed, so serialized instances stay compatible after the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString.
     */
    public ParseException(Throwable cause) {
        super(cause);
    }

}
