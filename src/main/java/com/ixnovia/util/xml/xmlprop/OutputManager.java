package com.ixnovia.util.xml.xmlprop;

import java.io.Writer;

/**
 * Target of an XMLProperties document: gives a fresh writer that replaces the whole document. The
 * writer is always closed after the document is written, so closing may be what commits it.
 */
public interface OutputManager {

    /**
     * XMLProperties writes the whole document to each new writer, then closes it, also after a
     * failed write.
     */
    Writer openWriter() throws OMTrauma;

    /**
     * Base of the failures of openWriter. Implementations throw their own subclasses, which carry
     * the details.
     */
    public static class OMTrauma extends Exception {

        public OMTrauma(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
