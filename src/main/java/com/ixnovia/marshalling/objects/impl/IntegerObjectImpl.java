/*
 * Holds a boxed int for the marshalling layer, converting from strings, short, byte, integer and
 * data objects, and returns new instances from increment, decrement and cast instead of changing
 * this one. Equality matches any NumberObject, after unwrapping an ObjectRef, whose own Number
 * equals this Integer, and the hash is the int value. Visitors see the proxy object when one is
 * set. The nested Factory builds instances and a text field editor that parses the typed text as a
 * decimal integer.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.IntegerObjectFactory;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.TextFieldEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class IntegerObjectImpl extends PrimitiveTypeImpl implements IntegerObject {
    
    
    private Integer value;
    
    
    public static final IntegerObject ZERO = new IntegerObjectImpl(0);
    
    
    public Object getDefault() {
        return ZERO;
    }
    
    
    public IntegerObjectImpl() {
        
        value = new Integer(0);
    }
    
    
    public IntegerObjectImpl(int value) {
        
        this.value = new Integer(value);
    }
    
    
    public IntegerObjectImpl(StringObject value) {
        
        this((value.getString()));
    }
    
    
    public IntegerObjectImpl(String value) {
    
        // Integer.valueOf accepts only a decimal integer in int range, so "42" gives 42 while
        // "4.5" or null throw NumberFormatException.
        this.value = Integer.valueOf(value);
    }
    
    
    public IntegerObjectImpl(Integer value) {
    
        this.value = value;
    }
    
    
    public IntegerObjectImpl(ShortObject value) {
    
        // Widening keeps the sign: a short or byte of -1 becomes the int -1.
        this.value = new Integer(value.getShort().shortValue());
    }
    
    
    public IntegerObjectImpl(ByteObject value) {
    
        this.value = new Integer(value.getByte().byteValue());
    }
    
    
    public IntegerObjectImpl(IntegerObject value) {
    
        this.value = new Integer(value.getInteger().intValue());
    }
    
    
    public IntegerObjectImpl(DataObject value) throws MarshallingException {
        
        // The data object is converted through its toString text, so that text must read as a
        // decimal integer.
        this(value.toString());
    }
    
    
    public Integer getInteger() {
        
        return value;
    }
    
    
    public String toString() {
        
        return value.toString();
    }
    
    
    public Object increment() throws RScriptException {
        
        // int arithmetic wraps: incrementing 2147483647 yields -2147483648, and decrementing
        // -2147483648 yields 2147483647.
        return new IntegerObjectImpl(value.intValue()+1);
    }
    
    
    public Object decrement() throws RScriptException {
        
        return new IntegerObjectImpl(value.intValue()-1);
    }
    
    
    public Object cast(Object o) throws ClassCastException {
        
        if (o instanceof NumberObject) {
            // intValue truncates toward zero, so a number of 3.9 becomes 3 and -3.9 becomes -3;
            // the result is then passed with the source object to AnnotatedObjectFactory.adopt.
            return AnnotatedObjectFactory.adopt(new IntegerObjectImpl(((NumberObject)o).getNumber().intValue()), o);
        }
        throw new ClassCastException("Invalid cast.");
    }
    
    
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException {
    		
    		// An int target takes the unboxed value through setInt; Integer or any supertype such
    		// as Number or Object takes the boxed value; any other class, including long, throws.
    		if (castClass.equals(int.class)) {
    			Array.setInt(array, index, value.intValue());
    		} else if (castClass.isAssignableFrom(Integer.class)) {
    			Array.set(array, index, value);
    		} else {
    			
    			throw new ClassCastException("Bad cast.");
    		}
    }
    
    
    public Number getNumber() {
        
        return value;
    } 
    
    
    public boolean equals(Object obj) {
        
        try {
            // Unwrap object reference
            if (obj instanceof ObjectRef){
                obj = ((ObjectRef)obj).getObject();
            }
            
            // Check if object is NumberObject
            if (!(obj instanceof NumberObject)){
                return false;
            }
            
            // The other side's Number.equals decides, so a NumberObject holding Long 5 or Double
            // 5.0 is not equal to Integer 5, since those equals methods require the same boxed
            // type.
            return ((NumberObject)obj).getNumber().equals(value);
        } catch (RScriptException e){
            return false;
        }
    }
    
    
    public int hashCode() {
        
        if (value != null){
            return value.hashCode();
        }
        // Falls back to the inherited hash only when value is null, which only the Integer
        // constructor given null allows.
        return super.hashCode();
    }
    
    
    public Object accept(Visitor visitor, Object data) { 

        // When a proxy is set it is visited in place of this object; data is returned unchanged
        // either way.
        Object proxy = getProxyObject();
               
        if (proxy == null) {
            visitor.visit((IntegerObject)this, data);
        } else {
            visitor.visit((IntegerObject)proxy, data);
        }
        return data;
    }
    
    
    public Object acceptChildren(Visitor visitor, Object data) {
        
        return data;
    }
    
    
    public Class getObjectFactoryClass() {
        return IntegerObjectImpl.Factory.class;
    }
    
    
    public static Class getFactoryClass() {
        return IntegerObjectImpl.Factory.class;
    }
    
    
    public static class Factory extends AbstractMarshalledObject.Factory implements IntegerObjectFactory {
               
        public Object newObject(String className, Object[] args) throws MarshallingException {
                
            // The requested class name is ignored, so the superclass always builds an
            // IntegerObjectImpl from args.
            return super.newObject(IntegerObjectImpl.class.getName(), args);
        }
        
        
        public String getDefaultClass() {
            return IntegerObjectImpl.class.getName();
        }
        
        
        public IntegerObject newIntegerObject() {
        
            return new IntegerObjectImpl(0);
        }
        
        
        public IntegerObject newIntegerObject(int value) {
        
            return new IntegerObjectImpl(value);
        }
        
        
        public IntegerObject newIntegerObject(String value) throws MarshallingException {
        
            return new IntegerObjectImpl(value);
        }
        
        
        public IntegerObject newIntegerObject(IntegerObject value) {
        
            return new IntegerObjectImpl(value);
        }
        
        
        public IntegerObject newIntegerObject(InputStream is) throws MarshallingException {
        
            // newObject reads a marshalled object from the stream; anything other than an
            // IntegerObject is rejected.
            Object um = newObject(is);
            if (um instanceof IntegerObject) {
                return (IntegerObject)um;
            }
            throw new MarshallingException("Input stream contains no "+IntegerObject.class.getName()+" instance.");
        }
        
        
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {

            return new TextFieldEditor(object, modifier) {
                
                protected Object prepareObject(String s) {
                    
                    // Each edit is parsed by the String constructor, so non-integer text throws
                    // NumberFormatException.
                    return new IntegerObjectImpl(s);
                }
            };
        }
    }
}
