package com.ixnovia.marshalling.objects.editors;

/**
 * Thrown when an editor cannot prepare the object it edits.
 */
public class PrepareException extends Exception {

    /**
     * Takes only a cause; the message becomes the cause's toString.
     */
    public PrepareException(Throwable cause) {
        super(cause);
    }
}
