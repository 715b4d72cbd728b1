package com.ixnovia.repository.factories.url.parser;

/**
 * Thrown by the <code>parseRoot</code> methos when the buffer was not entirely consumed
 *
 */
public class BufferNotConsumedException extends ParseException {
    /**
     * Raised by parseRoot when the grammar matched a prefix but characters remain, as opposed to
     * no match at all.
     */
    private static final long serialVersionUID = 1L;

    public BufferNotConsumedException() {
        super();
    }

    public BufferNotConsumedException(String message) {
        super(message);
    }

    public BufferNotConsumedException(String message, Throwable cause) {
        super(message, cause);
    }

    public BufferNotConsumedException(Throwable cause) {
        super(cause);
    }

}
