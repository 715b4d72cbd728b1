package com.ixnovia.util.xml.xmlprop;

import java.io.Reader;

/**
 * Source of an XMLProperties document: gives a fresh reader over the whole document on each call.
 * An empty reader means a document with no properties.
 */
public interface InputManager {

    /**
     * Each call must start at the beginning of the document. XMLProperties closes the reader after
     * each read, and every getter and setter calls this once.
     */
    Reader openReader() throws IMTrauma;

    /**
     * Base of the failures of openReader. Implementations throw their own subclasses, which carry
     * the details.
     */
    public static class IMTrauma extends Exception {

        public IMTrauma(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
