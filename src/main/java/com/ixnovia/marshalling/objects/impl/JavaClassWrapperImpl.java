/*
 * Wraps a Java class, and optionally an instance of it, as a marshalled object so R-Script code
 * can reach Java members by name. Names registered on the superclass win; any other name becomes a
 * JavaMemberAccessorImpl bound to the class and instance. Casting accepts only an object whose
 * runtime class equals the wrapped one, and marshalling writes only the toString text. The nested
 * Factory converts R-Script arguments to Java values through JavaMapper, has the superclass
 * construct the named class, and wraps the result.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.JavaClassWrapper;
import com.ixnovia.marshalling.objects.JavaClassWrapperFactory;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.lang.reflect.Array;

import org.w3c.dom.Element;

public class JavaClassWrapperImpl extends AbstractMarshalledObject implements JavaClassWrapper {
    
    
    /**
     * Null only when built with no arguments or given a null class; the single-instance
     * constructor takes the instance's runtime class.
     */
    private final Class clazz;
    
    
    private final Object instance;
    
    
    public JavaClassWrapperImpl() {
        
        clazz = null;
        instance = null;
    }
    
    
    public JavaClassWrapperImpl(Class clazz) {
        
        this.clazz = clazz;
        instance = null;
    }
    
    
    public JavaClassWrapperImpl(Object instance) {
        
        this.instance = instance;
        // A null instance throws NullPointerException here.
        clazz = instance.getClass();
    }
    
    
    public JavaClassWrapperImpl(Class clazz, Object instance) {

        this.clazz = clazz;
        // Class and instance are stored as given, with no check that the instance belongs to the
        // class.
        this.instance = instance;
    }
    
    
    /* -----------------------------------------------------------------
     * JavaClassWrapper interface
     * -----------------------------------------------------------------
     */
    
    
    public Class getImplementingClass() {
        
        return clazz;
    }
    
    
    public Object getJavaInstance() {
        
        return instance;
    }
    
    
    /* -----------------------------------------------------------------
     * Named overrides
     * -----------------------------------------------------------------
     */
    
    
    public Object get(String name) throws NameRegisterException {
        
        Object call = super.get(name);
        if (call != null) {
            return call;
        }
        // A new accessor is created on each lookup of an unregistered name; the name is not
        // checked against the class here.
        return new JavaMemberAccessorImpl(clazz, instance, name);
    }
    
    
    public Object cast(Object o) throws ClassCastException {
        
        // Only an exact runtime class match is accepted; subclasses are rejected, and a wrapper
        // built from a class alone compares against that class.
        Class target = instance != null ? instance.getClass() : clazz;
        if (o.getClass().equals(target)) {
            
            // The new wrapper wraps o itself, so its class is o's runtime class; a null o has
            // already thrown NullPointerException at getClass.
            return AnnotatedObjectFactory.adopt(new JavaClassWrapperImpl(o), o);
        }
        throw new ClassCastException("Cannot cast from class '"+o.getClass()+"' to class '"+target+"'.");
    }
    
    
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException {
    		
    		// Needs an instance: a wrapper built from a class alone throws NullPointerException
    		// here. Any cast class that the instance's runtime class can be assigned to, such as
    		// Object, is accepted.
    		if (castClass.isAssignableFrom(instance.getClass())) {
    			Array.set(array, index, instance);
    			return;
    		}
			throw new ClassCastException("Bad cast.");
    }
    
    
    /* -----------------------------------------------------------------
     * Java Object interface
     * -----------------------------------------------------------------
     */
    
    
    public String toString() {
        
        // A wrapper with neither class nor instance prints as "null".
        return instance != null ? instance.toString() : String.valueOf(clazz);
    }
    
    
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {

        // Only the wrapper's toString text (the instance's, or the class's when there is no
        // instance) is written; state is not, so marshalling alone cannot rebuild the instance.
        parent.appendChild(new StringObjectImpl(toString()).marshall(parent.getOwnerDocument(), table));
    }
    
    
    public Class getObjectFactoryClass() {
        return JavaClassWrapperImpl.Factory.class;
    }
    
    
    public static Class getFactoryClass() {
        return JavaClassWrapperImpl.Factory.class;
    }
    
    
    public static final class Factory extends AbstractMarshalledObject.Factory implements JavaClassWrapperFactory {
 
        
        public Object newObject(String className, Object[] args) throws MarshallingException {

            try {
                // Each argument is unwrapped to its Java value first, so wrapped instances and
                // boxed numbers reach the constructor lookup as plain Java objects; a reference
                // that cannot be resolved is rethrown as MarshallingException.
                args = JavaMapper.mapFromRScript(args);
                Object inst = super.newObject(className, args);            
                return new JavaClassWrapperImpl(inst);
            } catch (JavaMapperException e) {
                throw new MarshallingException(e);
            }
        }
        
            
        public String getDefaultClass() {
            return JavaClassWrapperImpl.class.getName();
        }
        
        
        public boolean isSupportedClass(String className) {
            
            // Every class name is accepted, so any class can be requested through this factory.
            return true;
        }

        
        public JavaClassWrapperImpl newJavaClassWrapper(Object wrapped) {
            
            return new JavaClassWrapperImpl(wrapped);
        }
        
        
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            
            throw new UnsupportedOperationException("unsupported");
        }
    }
}
