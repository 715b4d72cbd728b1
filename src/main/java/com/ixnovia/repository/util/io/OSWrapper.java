package com.ixnovia.repository.util.io;

import com.ixnovia.repository.RepositoryDocument;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Output stream of a document that also closes the document's session when it is closed; used
 * where the session was opened only to write this stream (one per URL connection).
 */
public class OSWrapper extends FilterOutputStream {

    private final RepositoryDocument doc;

    public OSWrapper(RepositoryDocument doc) throws IOException {
        super(doc.getOutputStream());
        this.doc = doc;
    }

    /**
     * Forwards the whole range at once; FilterOutputStream's own version writes it one byte at a
     * time.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        // The session is closed even when closing the stream throws.
        try {
            out.close();
        } finally {
            doc.getRepositoryHandler().close();
        }
    }
}
