/*
 * Opens a repository session from a document that resolves as a link and exposes its handler. The
 * object marshals no content and names no factory class.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.RepositoryObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import org.w3c.dom.Element;

public class RepositoryObjectImpl extends AbstractMarshalledObject implements RepositoryObject {
       
    /**
     * The session is created with null for both arguments. Role or user lookup failures are
     * wrapped in an unchecked RuntimeException, because the constructor declares only
     * RScriptException.
     */
    public RepositoryObjectImpl(DocumentObject linkDoc)throws RScriptException {
        DocumentLink linkHandler=linkDoc.getDocument().resolveAsLink();
        try{
            handler=linkHandler.createSession(null,null);
        }catch(NoSuchRoleException e){
            throw new RuntimeException(e);
        }catch(NoSuchUserException e){
            throw new RuntimeException(e);
        }
    }
    
    public RepositoryHandler getRepositoryHandler(){
        return handler;
    }
    
    private final RepositoryHandler handler;

    protected void marshallContent(Element parent,InstanceTable table)throws MarshallingException{
    }

    /**
     * No factory class is provided for this type.
     */
    public Class getObjectFactoryClass(){
        return null;
    }
}
