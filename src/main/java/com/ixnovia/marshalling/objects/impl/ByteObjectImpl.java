/*
 * Byte value type of the marshalling framework, holding one Byte that is built from primitives or
 * strings, or narrowed from integer and long objects. Arithmetic, casts and array insertion all
 * work on that Byte. Increment, decrement and cast return new instances and wrap on overflow. The
 * nested Factory creates instances directly or from a marshalled stream through the shared
 * marshalled-object factory, and its editor turns typed text into a byte.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.ByteObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.TextFieldEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class ByteObjectImpl extends PrimitiveTypeImpl implements ByteObject {
    
    private Byte value;
    public static final ByteObject ZERO = new ByteObjectImpl( (byte)0 );

    public Object getDefault() {
        return ZERO;
    }

    public ByteObjectImpl () {
        value = new Byte( (byte)0 );
    }

    public ByteObjectImpl ( byte value ) {
        this.value = new Byte( value );
    }

    public ByteObjectImpl ( Byte value ) {
        this.value = value;
    }
    
    public ByteObjectImpl ( StringObject value ) {
        this( value.getString() );
    }

    public ByteObjectImpl ( String value ) {
        // Byte.valueOf parses decimal text in the range -128 to 127, so "200" or "abc" throws
        // NumberFormatException.
        this.value = Byte.valueOf( value );
    }
    
    public ByteObjectImpl ( ByteObject value ) {
        this.value = new Byte( value.getByte() );
    }

    /**
     * Narrowing keeps the low eight bits, so an integer 300 becomes 44 and 255 becomes -1; the
     * long constructor below does the same.
     */
    public ByteObjectImpl ( IntegerObject value ) {
        this.value = new Byte( value.getInteger().byteValue() );
    }
    
    public ByteObjectImpl ( LongObject value ) {
        this.value = new Byte( value.getLong().byteValue() );
    }
    
    public ByteObjectImpl( DataObject value ) throws MarshallingException {
        this( value.toString() );
    }

    public Byte getByte() {
        return value;
    }

    public String toString () {
        return value.toString();
    }

    /**
     * The sum is cast back to byte, so 127 increments to -128, and decrement likewise wraps -128
     * to 127.
     */
    public Object increment() throws RScriptException {
        return new ByteObjectImpl( (byte)(value.byteValue() + 1) );
    }

    public Object decrement() throws RScriptException {
        return new ByteObjectImpl( (byte)(value.byteValue() - 1) );
    }
    
    /**
     * Any NumberObject is narrowed with byteValue, for example 300 to 44, and the result is passed
     * with o to AnnotatedObjectFactory.adopt. Other types throw.
     */
    public Object cast( Object o ) throws ClassCastException {
        if ( o instanceof NumberObject )
            return AnnotatedObjectFactory.adopt( new ByteObjectImpl( ((NumberObject)o).getNumber().byteValue() ), o );
        else
            throw new ClassCastException( "Invalid cast." );
    }

    /**
     * Primitive byte arrays get the raw value, a Byte or supertype component gets the wrapper, and
     * anything else is rejected.
     */
    public void insertToArray( Object array, int index, Class castClass ) throws ClassCastException {
        if ( castClass.equals( byte.class ) )
            Array.setByte( array, index, value.byteValue() );
        else if ( castClass.isAssignableFrom( Byte.class ) )
            Array.set( array, index, value );
        else
            throw new ClassCastException( "Bad cast." );
    }

    public Number getNumber() {
        return value;
    }
    
    public boolean equals( Object obj ) {
        try {
            if ( obj instanceof ObjectRef )
                obj = ((ObjectRef)obj).getObject();
            if ( ! ( obj instanceof NumberObject ) )
                return false;
            // Number.equals also compares types, so only a number object backed by a Byte can
            // match. An IntegerObject holding 5 is not equal to a byte 5.
            return ((NumberObject)obj).getNumber().equals( value );
        } catch ( RScriptException e ) {
            return false;
        }
    }
    
    public int hashCode() {
        // Byte's own hash, which agrees with equals because only equal Bytes compare equal.
        if ( value != null )
            return value.hashCode();
        return super.hashCode();
    }

    public Object accept(Visitor visitor, Object data ) {
        // A set proxy is visited instead of this object, and data is returned unchanged.
        Object proxy = getProxyObject();
        if ( proxy == null )
            visitor.visit( this, data );
        else
            visitor.visit( (ByteObject)proxy, data );
        return data;
    }

    public Object acceptChildren(Visitor visitor, Object data) {
        return data;
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }
    
    public static Class getFactoryClass() {
        return Factory.class;
    }

    public static class Factory extends AbstractMarshalledObject.Factory implements ByteObjectFactory {
        
        public Object newObject( String className, Object [] args ) throws MarshallingException {
            // The requested class name is replaced with ByteObjectImpl's, so the shared factory is
            // always asked for this class.
            return super.newObject( ByteObjectImpl.class.getName(), args );
        }
        
        public String getDefaultClass() {
            return ByteObjectImpl.class.getName();
        }

        public ByteObject newByteObject() {
            return new ByteObjectImpl( (byte)0 );
        }

        public ByteObject newByteObject(byte value) {
            return new ByteObjectImpl( value );
        }

        public ByteObject newByteObject(String value) throws MarshallingException {
            return new ByteObjectImpl( value );
        }

        public ByteObject newByteObject(ByteObject value) {
            return new ByteObjectImpl( value );
        }

        public ByteObject newByteObject(InputStream is) throws MarshallingException {
            // Unmarshals through newObject and accepts only a ByteObject result.
            Object um = newObject( is );
            if ( um instanceof ByteObject )
                return (ByteObject)um;
            throw new MarshallingException( "Input stream contains no " + ByteObject.class.getName() + " instance." );
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier ) throws ObjectEditorException {
            return new TextFieldEditor( object, modifier ) {
                // Text is parsed by the string constructor, so out-of-range or non-numeric input
                // throws NumberFormatException from here.
                protected Object prepareObject(String s) {
                    return new ByteObjectImpl( s );
                }
            };
        }


    }
}
