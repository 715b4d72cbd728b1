/*
 * Lets repository documents be read and written through the java.net.URL API. createURL parses the
 * string with URLParser and builds a URL bound to a new handler, and opening a connection yields a
 * Conn that keeps the URL's path. Each stream request resolves the full URL to a DocumentLink via
 * UrlLinkFactory, opens a session with null credentials, then fetches or creates the document at
 * that path. Link and session failures are wrapped in CannotOpenRepositoryHandler, an IOException,
 * so URL callers handle a single exception type.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.factories.url.URLParser;
import com.ixnovia.repository.factories.url.UrlLinkFactory;
import com.ixnovia.repository.factories.url.parser.BufferNotConsumedException;
import com.ixnovia.repository.factories.url.parser.SourceDoesNotMatchException;
import com.ixnovia.repository.util.io.ISWrapper;
import com.ixnovia.repository.util.io.OSWrapper;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Gate so that documents can be accessed with the java.net.URL API.
 * Use {@link #createURL(String)} to build a URL that is bound to this handler.
 */
public class DocumentURLStreamHandler extends URLStreamHandler {

  private class Conn extends URLConnection {
    private String pathInRepo;

    public Conn(URL url) {
      super(url);
      pathInRepo = url.getPath();
    }

    /**
     * Nothing is opened here, because each stream getter opens its own session.
     */
    public void connect() throws IOException {
    }

    public InputStream getInputStream() throws IOException {
      RepositoryDocument doc = getSession(url).getDocument(pathInRepo);
      // A missing document becomes an IOException that names the path, not a null stream.
      if (doc == null) {
        throw new IOException("Document " + pathInRepo + " does not exist.");
      }
      return new ISWrapper(doc);
    }

    public OutputStream getOutputStream() throws IOException {
      RepositoryDocument doc = getSession(url).createDocument(pathInRepo, true);
      return new OSWrapper(doc);
    }
  }


  private RepositoryHandler getSession(URL url) throws CannotOpenRepositoryHandler {
    try {
      DocumentLink link = UrlLinkFactory.getInstance().getLink(url.toExternalForm());
      return  link.createSession(null, null);
    } catch (SourceDoesNotMatchException e) {
      throw new CannotOpenRepositoryHandler(e);
    } catch (BufferNotConsumedException e) {
      throw new CannotOpenRepositoryHandler(e);
    } catch (NoSuchRoleException e) {
      throw new CannotOpenRepositoryHandler(e);
    } catch (NoSuchUserException e) {
      throw new CannotOpenRepositoryHandler(e);
    }
  }


  protected URLConnection openConnection(URL u) throws IOException {
    return new Conn(u);
  }

  public static URL createURL(String url) throws SourceDoesNotMatchException, BufferNotConsumedException, MalformedURLException {
    URLParser p = new URLParser(url);
    // Passing the handler explicitly skips the JVM's lookup of protocol handlers, so this scheme
    // works without a registered factory.
    return new URL(p.getProtocol(), p.getHost(), p.getPort(), p.getPath(), new DocumentURLStreamHandler());
  }

  /**
   * Used by DocumentURLStreamHandler.
   */
  public static class CannotOpenRepositoryHandler extends IOException {
    /**
     * The exception has no message of its own, and initCause attaches the original failure for
     * callers to inspect.
     */
    private CannotOpenRepositoryHandler(Exception cause) {
      initCause(cause);
    }
  }
}
