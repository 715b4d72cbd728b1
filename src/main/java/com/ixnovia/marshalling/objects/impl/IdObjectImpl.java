/*
 * Gives an object an integer identity taken from System.identityHashCode, unwrapping an Annotated
 * object to the object it carries, and marshals that number as a single nested integer object.
 * Equality compares the decimal identity strings of any two IdObject implementations, and the hash
 * is the id itself. The nested Factory rebuilds an instance from the integer object unmarshalled
 * as its first argument, or creates one directly from an object or a raw id.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.marshalling.objects.IdObjectFactory;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import org.w3c.dom.Element;

public class IdObjectImpl extends AbstractMarshalledObject implements IdObject {
    
    
    private final int id;
    
    
    public IdObjectImpl(Object object) {
       
        // Unwrapping first means a wrapper and the object it carries get the same id.
        if (object instanceof Annotated) {
            object = ((Annotated)object).getAnnotatedObject();
        }
        // Identity hashes are not guaranteed unique, so two distinct objects may share an id; a
        // null object gets 0.
        id = System.identityHashCode(object);
    }
    
    
    public IdObjectImpl(int id) {
    
        this.id = id;
    }
    
    
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
                
        // The integer child written here is what Factory.newObject expects as args[0] when reading
        // the element back.
        parent.appendChild(MarshallingUtils.newIntegerObject(id).marshall(parent.getOwnerDocument(), table));
    }
    
    
    public Class getObjectFactoryClass() {
        return IdObjectImpl.Factory.class;
    }
    
    
    public static Class getFactoryClass() {
        return IdObjectImpl.Factory.class;
    }
    
    
    public String getIdentityString() {
        return id+"";
    }
    
    
    public int hashCode() {
        return id;
    }
    
    
    public boolean equals(Object obj) {
        if (obj instanceof IdObject) {
            // Any IdObject whose identity string matches counts as equal, so instances built from
            // the same object or from the same raw id compare equal.
            return ((IdObject)obj).getIdentityString().equals(getIdentityString());
        }
        return false;
    }
        
    
    public static class Factory extends AbstractObjectFactory implements IdObjectFactory {
        
               
        public Object newObject(String className, Object[] args) throws MarshallingException {
                
            // Only the first argument is read; an empty array or a non-integer first argument
            // throws.
            if ((args.length != 0) && (args[0] instanceof IntegerObject)) {
                return new IdObjectImpl(((IntegerObject)args[0]).getInteger().intValue());
            }
            throw new MarshallingException(IntegerObject.class.getName()+" instance expected");
        }
        
        
        public String getDefaultClass() {
            return IdObjectImpl.class.getName();
        }
        
        
        public IdObject newIdObject(Object object) {
            return new IdObjectImpl(object);
        }
        
        
        public IdObject newIdObject(int id) {
            return new IdObjectImpl(id);
        }
        
        
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            
            throw new UnsupportedOperationException("unsupported");
        }
    }
}
