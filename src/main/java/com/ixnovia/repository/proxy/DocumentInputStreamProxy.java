/*
 * Wraps a repository document's input stream in an InputStreamProxy, either on a port number or on
 * a RemoteCallReceiver. The private constructors mean callers go through newInstance. Each factory
 * opens a session on the DocumentLink with null for both arguments and takes that session's
 * current document. It then builds the proxy over that document's input stream. Closing the proxy
 * closes the stream side first and then the document's repository handler.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.marshalling.messaging.RemoteCallReceiver;
import com.ixnovia.marshalling.messaging.io.InputStreamProxy;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

/**
 * Class DocumentInputStreamProxy
 *
 */
public class DocumentInputStreamProxy extends InputStreamProxy {
    /**
     * Kept only so that close can reach the document's repository handler.
     */
    private final RepositoryDocument doc;

    /**
     * 
     * @param doc
     * @param port
     * @param name
     * @throws IOException 
     */
    private DocumentInputStreamProxy(RepositoryDocument doc,
            int port, String name) throws IOException {
        // The document's stream is opened as the super constructor's argument. If getInputStream
        // throws an IOException, no proxy is built and the exception goes to the caller.
        super(doc.getInputStream(),port, name);
        this.doc=doc;
        
    }
    
    /**
     * 
     * @param doc
     * @param receiver
     * @param name
     * @throws IOException 
     */
    private DocumentInputStreamProxy(RepositoryDocument doc,
        RemoteCallReceiver receiver,String name) throws IOException {
        super(doc.getInputStream(),receiver,name);
        this.doc=doc;
    }
    
    /**
     * 
     * @param link
     * @param port
     * @param name
     * @return
     * @throws IOException 
     */
    public static DocumentInputStreamProxy newInstance(DocumentLink link, 
            int port,String name) throws IOException {
        try {
                // The session is opened with null for both arguments. The document used is
                // whatever the new session reports as current.
                RepositoryDocument doc=link.createSession(null, null).getCurrentDocument();
                return new DocumentInputStreamProxy(doc, port, name);
            } catch (NoSuchRoleException ex) {
                // Role and user failures from createSession are rethrown unchecked, so the factory
                // declares only IOException. The other newInstance does the same.
                throw new RuntimeException(ex);
            } catch (NoSuchUserException ex) {
                throw new RuntimeException(ex);
            }
    }
    
    /**
     * 
     * @param link
     * @param receiver
     * @param name
     * @return
     * @throws IOException 
     */
    public static DocumentInputStreamProxy newInstance(DocumentLink link,
            RemoteCallReceiver receiver,String name) throws IOException {
        try {
            RepositoryDocument doc=link.createSession(null, null).getCurrentDocument();
            return new DocumentInputStreamProxy(doc, receiver, name);
        } catch (NoSuchRoleException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchUserException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 
     * @throws java.io.IOException
     */
    @Override
    public void close() throws IOException {
        // The stream proxy is closed before the handler. If super.close throws, the handler close
        // below does not run.
        super.close();
        // Closing the stream also closes the repository handler behind the document the factory
        // obtained.
        doc.getRepositoryHandler().close();
    }
    
    /**
     * 
     * @param registryName
     * @param value
     * @throws com.ixnovia.marshalling.objects.NameRegisterException
     */
    @Override
    public void update(String registryName,Object value) 
            throws NameRegisterException {
        
    }
    
    
}
