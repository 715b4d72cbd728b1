/*
 * Checked exception that carries the identifier of an external reference; both constructors store
 * it, and getExternalId returns it.
 */
package com.ixnovia.model;

public class ExternalReferenceException extends Exception {
    private final String externalId;

    public ExternalReferenceException(String externalId) {
        this.externalId = externalId;
    }

    public ExternalReferenceException(String message, String externalId) {
        super(message);
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }
}
