package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.DocumentObjectFactory;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.DocumentObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.LocalLinkHandler;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The object instance is created by {@link DocumentObjectFactory}.
 * 
 */
public class DocumentObjectImpl extends AbstractMarshalledObject implements DocumentObject {

    /**
     * The handle to the document.
     */
    protected RepositoryDocument doc;

    /*
     * The link handler.
     */
    protected DocumentLink link;
    
    /**
     * The initial document link content is empty.
     */
    public DocumentObjectImpl() {
        // Starts on a local link handler that names no document yet. The document itself is
        // resolved lazily in getDocument.
        this.link = new LocalLinkHandler();
    }
    
    /**
     * Create link to the document version of the repository.
     * @param doc The document repo object.
     */
    public DocumentObjectImpl(RepositoryDocument doc) {
        super();
        // Only the link is kept. The document field stays null until getDocument resolves it
        // through the link.
        this.link = doc.createDocumentLink();
    }

    /**
     * Update the object.
     * @param path The repository path to the document.
     * @throws MarshallingException
     */
    public DocumentObjectImpl(StringObject path)
        throws MarshallingException {
        super();

        // The path is resolved against the current interpreter's repository handler. An
        // IOException from the lookup becomes a MarshallingException.
        Interpreter ip = Interpreter.getInterpreter();
        RepositoryHandler rh = ip.getRepositoryHandler();
        try {
            this.link = rh.getDocument(path.getString()).createDocumentLink();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Create the object on the link of the given document object.
     * @param doc
     */
    public DocumentObjectImpl(DocumentObject doc) {
        this.link = doc.getLink();
    }

    /**
     * @param linkHandler
     * @throws RScriptException
     */
    public DocumentObjectImpl(DocumentLink linkHandler) throws RScriptException {
        this.link = linkHandler;
    }

    /**
     * @see com.ixnovia.marshalling.objects.DocumentObject#getDocument()
     */
    public RepositoryDocument getDocument() {
        // Resolves once and caches the result. The session is opened with null arguments, and role
        // or user lookup failures become unchecked exceptions.
        if(doc == null) {
            RepositoryHandler session = null;
            try {
                session = link.createSession(null, null);
            }
            catch (NoSuchRoleException e) {
                throw new RuntimeException(e);
            }
            catch (NoSuchUserException e) {
                throw new RuntimeException(e);
            }
            doc = session.getCurrentDocument();
        }
        return doc;
    }

    /**
     * @see com.ixnovia.marshalling.objects.DocumentObject#getLink()
     */
    public DocumentLink getLink() {
        return link;
    }

    /**
     * MethodCall on document is any activity registered on the document or one of the RepositoryFolder 
     * or RepositoryDocument methods or one of annotation values.
     * @see com.ixnovia.marshalling.objects.NamedRegister#get(java.lang.String)
     */
    public Object get(String name) throws NameRegisterException {
        // Names known to the base class take priority over activities, Java methods and
        // annotations.
        Object call = super.get(name);
        if (call != null) {
            return call;
        }
        RepositoryDocument doc = getDocument();
        // Activities, RepositoryFolder method names and isFolder are returned as callables. Any
        // other name reads the annotation of that name.
        if (doc.hasActivityByName(name) || hasJavaMethod(name) || "isFolder".equals(name))
            return new DocumentActivityWrapper(doc, name);

        return doc.getAnnotation(name);
    }

    /**
     * Check if method name is one of RepositoryFolder methods to separate the call from the activity execution.
     * @param name The name to check
     * @return True if RepositoryFolder has a method of give name. 
     */
    static boolean hasJavaMethod(String name) {
        // Matches by name only, over the public methods of RepositoryFolder including inherited
        // ones. Parameter lists are not considered.
        Method[] m = RepositoryFolder.class.getMethods();
        for (int i = 0; i < m.length; i++) {
            Method method = m[i];
            if(method.getName().equals(name))
                return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.objects.NamedRegister#update(java.lang.String)
     */
    public void update(String name, Object value) {
        RepositoryDocument doc = getDocument();
        doc.setAnnotation(name, value);
    }
    

    /**
     * The has method covers all activities, Java methods and annotations.
     * @see com.ixnovia.marshalling.objects.NamedRegister#has(java.lang.String)
     */
    public boolean has(String name) {
        RepositoryDocument doc = getDocument();
        // Unlike get, this check also accepts namespace names and uses hasActivity rather than
        // hasActivityByName.
        Set ns = new HashSet(Arrays.asList(doc.getNamespaces()));
        return doc.hasActivity(name) || hasJavaMethod(name) || "isFolder".equals(name) || ns.contains(name);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.Marshalled#toString()
     */
    public String toString() {
        // Prefers the resolved document, then the link path, and never triggers resolution itself.
        if(doc != null) {
            return doc.toString();
        }
        if(link != null) {
            return link.getPath();
        }
        return "null";
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        try {
            // A reference is unwrapped, so an object equals a reference to an equal document
            // object. Equality is by link only.
            if(obj instanceof ObjectRef) {
                obj = ((ObjectRef)obj).getObject();
            }
            if(!(obj instanceof DocumentObject)) {
                return false;
            }
            DocumentObject doc = (DocumentObject)obj;
            DocumentLink link = doc.getLink();
            if(link != null) {
                return link.equals(this.link);
            }
            // The other link is null here, so this is true only when this object's link is also
            // null.
            return link == this.link;
        } catch (RScriptException e) {
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Consistent with equals: equal links give equal hashes. Without a link, identity hashing
        // is used.
        if(link == null) {
            return super.hashCode();
        }
        return link.hashCode();
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.objects.AbstractMarshalledObject#marshallContent(org.w3c.dom.Element, com.ixnovia.marshalling.InstanceTable)
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        DocumentLink linkHandler;
        // The existing link is preferred. When neither link nor document exists, nothing is
        // written and the element stays empty.
        if(link != null) {
            linkHandler = link; 
        }
        else if(doc != null) {
            linkHandler = doc.createDocumentLink();
        }
        else {
            // key to nowhere
            return;
        }
        parent.appendChild(linkHandler.marshall(parent.getOwnerDocument(), table));
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.AbstractMarshalledObject#getObjectFactoryClass()
     */
    public Class getObjectFactoryClass() {
        return DocumentObjectImpl.Factory.class;
    }
    
    /**
     * @return The impl class as {@link AbstractObjectFactory}.
     */
    public static Class getFactoryClass() {
        return Factory.class;
    }
    
    /** Factory for returning the basic {@link DocumentObjectImpl} class. */ 
    public static class Factory extends AbstractMarshalledObject.Factory 
        implements DocumentObjectFactory {

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.AbstractObjectFactory#newObject(java.lang.String, java.lang.Object[])
         */
        public Object newObject(String className, Object[] args) throws MarshallingException {
            // A data object argument is taken as the marshalled form. Other arguments go to the
            // base factory's constructor lookup.
            if(args.length > 0 && args[0] instanceof DataObject) {
                return createFromDataObject((DataObject)args[0]);
            }
            return super.newObject(DocumentObjectImpl.class.getName(), args);
        }

        /**
         * Create a document object from the first element of the given data object: either
         * the link of a contained document object or the path given by its string form.
         * An empty data object gives a new empty document object.
         * 
         * @param dobj The data object.
         * @return A document object.
         */
        private DocumentObject createFromDataObject(DataObject dobj) throws MarshallingException {
            if(dobj.getData().length == 0) {
                return new DocumentObjectImpl();
            }
            // A contained document object shares its link; any other first element is used through
            // its string form as a repository path.
            if(dobj.getData()[0] instanceof DocumentObject) {
                return new DocumentObjectImpl((DocumentObject)dobj.getData()[0]);
            }
            return new DocumentObjectImpl(MarshallingUtils.newStringObject(dobj.getData()[0].toString()));
        }

        /**
         * @see com.ixnovia.marshalling.AbstractMarshalledObject.Factory#getDefaultClass()
         */
        public String getDefaultClass() {
            return DocumentObjectImpl.class.getName();
        }

        /**
         * @return The new impl instance.
         */
        public DocumentObject newDocumentObject() {
            return new DocumentObjectImpl();
        }

        /**
         * Create document object on the given document. The link resolving session points 
         * to the document in current repository.
         * @param doc The document.
         * @return The document object on given document.
         */
        public DocumentObject newDocumentObject(RepositoryDocument doc) {
            return new DocumentObjectImpl(doc);
        }

        /**
         * Create document object on the given link.
         * @param link The document link.
         * @return The document object on given link.
         */
        public DocumentObject newDocumentObject(DocumentLink link) {
            try {
                return new DocumentObjectImpl(link);
            } catch (RScriptException e) {
                Log.err(e);
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Create document object on the given path.
         * @param path The repository path of the document.
         * @return The document object on given document.
         */
        public DocumentObject newDocumentObject(String path) throws MarshallingException {
            try {
                // The path is resolved in the current repository session, not through the
                // interpreter as the StringObject constructor does.
                RepositoryDocument doc = RepositoryController.getCurrentSession().getDocument(path);
                return new DocumentObjectImpl(doc);
            } catch (IOException e) {
                throw new MarshallingException(e);
            }
        }

        /**
         * @see com.ixnovia.marshalling.objects.DocumentObjectFactory#newDocumentObject(com.ixnovia.marshalling.objects.DocumentObject)
         */
        public DocumentObject newDocumentObject(DocumentObject value) {
            // Resolves the other object's document, opening its session if needed, and links to it
            // afresh.
            return new DocumentObjectImpl(value.getDocument());
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DocumentObjectFactory#newDocumentObject(java.io.InputStream)
         */
        public DocumentObject newDocumentObject(InputStream is) throws MarshallingException {
            Object um = newObject(is);
            if(um instanceof DocumentObject) {
                return (DocumentObject)um;
            }
            throw new MarshallingException("Input stream contains no " + DocumentObject.class.getName()
                    + " instance.");
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            return new DocumentObjectEditor(object, modifier);
        }

    }

    /** The proxy object. */
    private Object proxy;

    /**
     * @see com.ixnovia.proxies.ProxiedObject#getProxyObject()
     */
    public Object getProxyObject() {
        return proxy;
    }
    
    /* (non-Javadoc)
     * @see com.ixnovia.proxies.ProxiedObject#getRealObject()
     */
    public Object getRealObject() {
        return this;
    }
    
    /* (non-Javadoc)
     * @see com.ixnovia.proxies.ProxiedObject#setProxyObject(java.lang.Object)
     */
    public void setProxyObject(Object proxy) {
        this.proxy = proxy;
    }

    public Object accept(Visitor visitor, Object data) {
        // NOTE: If this object contains a proxy only the proxy is visited.
        Object proxy = getProxyObject();
        // When a proxy is set, only the proxy is visited, so visitors see the proxy and never this
        // object.
        if (proxy == null) {
            visitor.visit(this, data);
        } else {
            visitor.visit((DocumentObject)proxy, data);
        }
        return data;
    }

    public Object acceptChildren(Visitor visitor, Object data) {
        // A document object has no children to visit, so the data is returned unchanged.
        return data;
    } 
}
