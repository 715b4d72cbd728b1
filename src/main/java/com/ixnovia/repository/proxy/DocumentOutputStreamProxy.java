/*
 * Wraps a repository document's output stream in an OutputStreamProxy, served either on a port
 * number or through a RemoteCallReceiver. The private constructors mean callers use newInstance.
 * Each factory opens a session on the DocumentLink with null for both arguments, takes its current
 * document and opens that document's output stream with the caller's append flag. Closing the
 * proxy closes the stream side and then the document's repository handler, in that order.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.marshalling.messaging.RemoteCallReceiver;
import com.ixnovia.marshalling.messaging.io.OutputStreamProxy;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

/**
 * Class DocumentOutputStreamProxy
 *
 */
public class DocumentOutputStreamProxy extends OutputStreamProxy {
    /**
     * Held so that close can reach the document's repository handler after writing ends.
     */
    private final RepositoryDocument doc;

    /**
     * 
     * @param doc
     * @param append
     * @param port
     * @param name
     * @throws IOException 
     */
    private DocumentOutputStreamProxy(RepositoryDocument doc,
            boolean append, int port, String name) 
            throws IOException {
        // The append flag is passed unchanged to the document's getOutputStream. An IOException
        // while opening it stops construction.
        super(doc.getOutputStream(append),port, name);
        this.doc=doc;
        
    }
    
    /**
     * 
     * @param doc
     * @param append
     * @param receiver
     * @param name
     * @throws IOException 
     */
    private DocumentOutputStreamProxy(RepositoryDocument doc,
        boolean append,RemoteCallReceiver receiver,String name) 
        throws IOException {
        super(doc.getOutputStream(append),receiver,name);
        this.doc=doc;
    }
    
    
    /**
     * 
     * @param link
     * @param append
     * @param port
     * @param name
     * @return
     * @throws IOException 
     */
    public static DocumentOutputStreamProxy newInstance(DocumentLink link, 
            boolean append,int port,String name) throws IOException {
        try {
            // The session is created with null for both arguments. Role and user failures are
            // turned into RuntimeException below, leaving IOException as the only checked failure.
            RepositoryDocument doc=link.createSession(null, null
                    ).getCurrentDocument();
            return new DocumentOutputStreamProxy(doc, append, port, name);
        } catch (NoSuchRoleException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchUserException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * 
     * @param link
     * @param append
     * @param receiver
     * @param name
     * @return
     * @throws IOException 
     */
    public static DocumentOutputStreamProxy newInstance(
            DocumentLink link, boolean append,
            RemoteCallReceiver receiver,String name) 
            throws IOException {
         // Starts as null, but every path either assigns it inside the try or throws, so the
         // constructor call below never sees null from this step.
         RepositoryDocument doc=null;
        try {
            doc = link.createSession(null,
                    null)
                    .getCurrentDocument();
        } catch (NoSuchRoleException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchUserException ex) {
            throw new RuntimeException(ex);
        }
        // The proxy is built outside the try. An IOException from opening the stream therefore
        // reaches the caller unwrapped, as it does in the other factory.
        return new DocumentOutputStreamProxy(doc, append, receiver, name);
    }

    /**
     * 
     * @throws java.io.IOException
     */
    @Override
    public void close() throws IOException {
        // The stream proxy is shut down first. If that throws, the repository handler is left
        // open.
        super.close();
        // Ends the use of the document's repository handler together with the stream.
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
