package com.ixnovia.util.xmlbuilders;

/**
 * Thrown when a director cannot construct its builders from the source.
 */
public class DirectorException extends Exception {

    /**
     * The message becomes the cause's toString(), as Exception(Throwable) sets it.
     */
    public DirectorException(Throwable cause) {
        super(cause);
    }
}
