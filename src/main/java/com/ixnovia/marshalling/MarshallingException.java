package com.ixnovia.marshalling;

/**
 * Thrown when an object cannot be marshalled to XML or rebuilt from it.
 */
public class MarshallingException extends Exception {

    public MarshallingException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString.
     */
    public MarshallingException(Throwable cause) {
        super(cause);
    }
}
