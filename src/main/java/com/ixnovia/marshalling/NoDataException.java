package com.ixnovia.marshalling;

/**
 * Thrown by an unmarshalling handler that has read no object.
 */
public class NoDataException extends IllegalStateException {

    /**
     * Unchecked because it is an IllegalStateException, so handlers need not declare it.
     */
    public NoDataException() {
        super("No data");
    }
}
