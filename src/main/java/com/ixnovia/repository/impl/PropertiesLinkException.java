/*
 * Unchecked exception for a link whose configuration cannot be built; PropertiesLinkHandler wraps
 * checked failures of version 2.0 configuration read from a document in it.
 */
package com.ixnovia.repository.impl;

public class PropertiesLinkException extends RuntimeException {

    public PropertiesLinkException() {
    }

    public PropertiesLinkException(String message) {
        super(message);
    }

    public PropertiesLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    public PropertiesLinkException(Throwable cause) {
        super(cause);
    }
}
