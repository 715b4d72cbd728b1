package com.ixnovia.repository;

/**
 * Thrown when a selection cannot be created, removed or changed.
 */
public class SelectionException extends RuntimeException {

    /**
     * Unchecked, so callers that change selections need not declare it.
     */
    public SelectionException(String message) {
        super(message);
    }
}
