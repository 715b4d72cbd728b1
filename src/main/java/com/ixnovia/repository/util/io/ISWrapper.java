package com.ixnovia.repository.util.io;

import com.ixnovia.repository.RepositoryDocument;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Input stream of a document that also closes the document's session when it is closed; used
 * where the session was opened only to read this stream (one per URL connection).
 */
public class ISWrapper extends FilterInputStream {

    private final RepositoryDocument doc;

    public ISWrapper(RepositoryDocument doc) throws IOException {
        super(doc.getInputStream());
        this.doc = doc;
    }

    public void close() throws IOException {
        // The session is closed even when closing the stream throws, so a failed close never
        // leaves it open.
        try {
            super.close();
        } finally {
            doc.getRepositoryHandler().close();
        }
    }
}
