package com.ixnovia.marshalling;

import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.util.Log;

/**
 * Provides basic operations for implementations of ObjectFactory.
 */
public abstract class AbstractObjectFactory implements ObjectFactory {

    /**
     * Constructs a new ObjectReference for a class 
     * which can be handle by object factory.
     * @return new instance of ObjectReference, which referencing to the instance of managed object type.
     * @throws IllegalStateException if cannot retrieve the real implementation
     * class for the managed type.
     * @see com.ixnovia.marshalling.ObjectReference
     */
    public ObjectReference newReference(){
        try {
            // Class.forName uses this class's loader. An unknown default class is logged and
            // rethrown as IllegalStateException carrying only the message.
            return ProxiedObjectReference
                    .newReference(Class.forName(getDefaultClass()));
        } catch (ClassNotFoundException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Constructs a new ObjectReference for a class 
     * which can be handle by object factory.
     * @see com.ixnovia.marshalling.ObjectReference
     * @param referent object which will be referenced
     * @return new instance of ObjectReference, which referencing to the instance of managed object type.
     * @throws IllegalStateException if cannot retrieve the real implementation
     * class for the managed type.
     */
    public ObjectReference newReference(Object referent){
        try {
            ObjectReference ref = ProxiedObjectReference
                    .newReference(Class.forName(getDefaultClass()));
            // Any failure, whether loading the class or assigning the referent, ends as
            // IllegalStateException.
            ref.assign(referent,null);
            return ref;
        } catch (Exception e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Constructs a new ObjectReference for a specific class name
     * which can be handle by object factory.
     * @param className name of managed class.
     * @see com.ixnovia.marshalling.ObjectReference
     * @return new instance of ObjectReference, which referencing to the instance of managed object type.
     * @throws IllegalArgumentException if the class is not supported by this factory.
     * @throws ClassNotFoundException if the class cannot be found.
     */
    public ObjectReference newReference(String className)
                                        throws ClassNotFoundException {
        // An unknown className already fails inside isSupportedClass with
        // IllegalArgumentException, so Class.forName below only sees names that load.
        if (!isSupportedClass(className)) {
            throw new IllegalArgumentException("Unsuported class."); 
        } 
        return ProxiedObjectReference
                .newReference(Class.forName(className));        
    }

    /**
     * Constructs a new ObjectReference for a class 
     * which can be handle by object factory.
     * @see com.ixnovia.marshalling.ObjectReference
     * @param referent object which will be referenced
     * @return new instance of ObjectReference, which referencing to the instance of managed object type.
     * @throws IllegalStateException if cannot retrieve the real implementation
     * class for the managed type.
     */
    public ObjectReference newReference(String className,Object referent){
        try {
            // This IllegalArgumentException is caught below and reaches the caller as
            // IllegalStateException.
            if (!isSupportedClass(className)) {
                throw new IllegalArgumentException("Unsuported class.");
            }
            ObjectReference ref = ProxiedObjectReference
                    .newReference(Class.forName(className));
            ref.assign(referent,null);
            return ref;
        } catch (Exception e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    
    /**
     * Checks, does factory supports specified class.
     * @param className object type
     * @return true if factory have sufficient tools to instantiate objects
     * of specific class, otherwise false
     */
    public boolean isSupportedClass(String className) {
        try {
            Class cls = Class.forName(className);
            Class defaultCls = Class.forName(getDefaultClass());
            // True when className is the default class or one of its supertypes or interfaces. For
            // example, with default java.util.ArrayList, "java.util.List" is supported and
            // "java.util.LinkedList" is not.
            return cls.isAssignableFrom(defaultCls);
        } catch (ClassNotFoundException e) {
            Log.err(e);
            // If either className or the default class cannot be loaded, this throws
            // IllegalArgumentException rather than returning false.
            throw new IllegalArgumentException(e.getMessage());
        }
    }    
    
    
    /**
     * Constructs a new object instance from default class.
     * Default implementation of this mehtod return a new object instance
     * using the java.lang.reflect mechanism from the class determined by 
     * the <code>getDefaultClass</code> mehtod.
     *
     * @return new default type instance
     * @throws MarshallingException if any error occurs during newInstance creation
     * @see com.ixnovia.marshalling.ObjectFactory#getDefaultClass()
     */
    public Object newObject()
        throws MarshallingException {
            try {
                Class cls = Class.forName(getDefaultClass());
                // Requires an accessible no-argument constructor on the default class.
                return cls.newInstance();
            } catch (ClassNotFoundException e) {
                throw new MarshallingException(e);
            } catch (InstantiationException e) {
                throw new MarshallingException(e);
            } catch (IllegalAccessException e) {
                throw new MarshallingException(e);
            }
    }    
    
    
    /**
     * Creates default object editor to the specified object.
     * Default implementation of this method delegates to
     * <code>newDefaultEditor(String, Object, Modifier)</code> with the default class.
     *
     * @param object object which will be edited by editor
     * @param modifierType modifier object responsible for managing updates operations on <code>object</code>.
     * @return new instance of object editor
     * @exception ObjectEditorException if any error occurs
     * @see com.ixnovia.metadata.objecteditor.ObjectEditor
     */
    public ObjectEditor newDefaultEditor(Object object, Modifier modifierType)
        throws ObjectEditorException {
        // Ends in the three-argument overload, which throws UnsupportedOperationException unless a
        // subclass overrides it.
        return newDefaultEditor(this.getDefaultClass(), object, modifierType);
    }
    
    /**
     * Default implementation of this method throws <code>UnsupportedOperationException</code>.
     */
    public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifierType)
            throws ObjectEditorException {
        throw new UnsupportedOperationException("unsupported");
    }
    
    /**
     * Constructs a new object instance from default class.
     * Default implementation of this mehtod delegates to
     * <code>newObject(String className,Object[] args)</code> with the class determined by 
     * the <code>getDefaultClass</code> mehtod.
     *
     * Sub classes override this to construct the object instance suitable for them.
     * Typical code looks like this:
     * <pre>
     * public Object newObject(Object[] args) throws MarshallingException {
     *     return newObject(getDefaultClass(),args);
     * }
     * </pre>
     * This means, that it's using the <code>newObject(String className,Object[] args)</code>
     * mehtod wich can be more preciese, bacause it utilize class input parameter type.
     * @param args all parameters whitch determine object for instantiating
     * @return new instance of the type specified by className which will be instantiate according to
     * the arguments list to <code>args</code>.
     * @exception MarshallingException if any error occurs during newInstance creation
     * @see com.ixnovia.marshalling.ObjectFactory#newObject(java.lang.Object[])
     */
    public Object newObject(Object[] args)
        throws MarshallingException {
            return newObject(getDefaultClass(),args);
        }
    
    /**
     * Factory method should instantiate the object from input stream.
     * Typicaly uses the unmarshalling factiry, that subclasses can
     * change the default behaviour of this method.
     * @param in input stream of the marshall object
     * @return the real instance of java class that represents it.
     * @exception MarshallingException if any error occurs during marshalling
     * of the new instance
     */
    public Object newObject(java.io.InputStream in)
        throws MarshallingException {
        // No class hint is passed; the result type is whatever the unmarshaller builds from the
        // stream.
        return UnmarshallFactory.newInstance().unmarshall(in);
    }
}
