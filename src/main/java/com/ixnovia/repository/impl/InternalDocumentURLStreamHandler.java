package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.factories.url.URLParser;
import com.ixnovia.repository.factories.url.parser.BufferNotConsumedException;
import com.ixnovia.repository.factories.url.parser.SourceDoesNotMatchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * This class allows creating urls whose path points to a document in the repository.
 * Reading a document that does not exist throws an IOException; writing creates the document.
 */
public class InternalDocumentURLStreamHandler extends URLStreamHandler {

    private final RepositoryHandler session;

    public InternalDocumentURLStreamHandler(RepositoryHandler session) {
        this.session = session;
    }

    private RepositoryHandler getSession() {
        return session;
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new Conn(u);
    }

    private class Conn extends URLConnection {

        private String pathInRepo;

        /**
         * Constructs a URL connection to the specified URL. A connection to
         * the object referenced by the URL is not created.
         *
         * @param url the specified URL.
         */
        public Conn(URL url) {
            super(url);
            // Only the URL path is used as the repository path; host, port, query and fragment are
            // ignored.
            pathInRepo = url.getPath();
        }

        /**
         * Nothing to open here; every stream request goes straight to the repository session.
         */
        public void connect() throws IOException {

        }

        public InputStream getInputStream() throws IOException {
            // The document is looked up on each call, so a document created after the connection
            // was built is still found.
            RepositoryDocument doc = getSession().getDocument(pathInRepo);
            if (doc == null) {
                throw new IOException("Document " + pathInRepo + " does not exist.");
            }
            return doc.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            // The second argument is passed as true; the document is then asked for its output
            // stream, so writing to a path that does not yet exist creates it.
            RepositoryDocument doc = getSession().createDocument(pathInRepo,true);
            return doc.getOutputStream();
        }
    }

    /**
     * Parses the string with URLParser and builds a URL whose handler reads and writes documents
     * of the given session instead of using the protocol's default handler; a string the parser
     * rejects throws one of its exceptions.
     */
    public static URL createURL(String url,RepositoryHandler session) throws SourceDoesNotMatchException, BufferNotConsumedException, MalformedURLException {

        URLParser parser = new URLParser(url);
        return new URL(parser.getProtocol(),parser.getHost(),parser.getPort(),parser.getPath(),
                           new InternalDocumentURLStreamHandler(session));

    }

}
