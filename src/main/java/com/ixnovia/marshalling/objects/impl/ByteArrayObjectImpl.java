/*
 * Wraps a byte array as a marshallable object. It is written as Base64 text inside a string object
 * and read back by the nested Factory, which decodes that text. Equality and hashing go by array
 * content, and the object keeps its own proxy reference.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.ByteArrayObjectFactory;
import com.ixnovia.util.Base64;

import java.util.Arrays;

import org.w3c.dom.Element;

public class ByteArrayObjectImpl extends AbstractMarshalledObject implements ByteArrayObject {
    
    /**
     * The caller's array is stored without a copy, so later changes to it alter this object's
     * content, hash and marshalled form.
     */
    private final byte [] array;
    private Object proxy;
    
    public ByteArrayObjectImpl( byte [] array ) {
        this.array = array;
    }

    public byte[] getBytes() {
        return array;
    }

    public Object getProxyObject() {
        return proxy;
    }

    public Object getRealObject() {
        return this;
    }

    public void setProxyObject( Object proxy ) {
        this.proxy = proxy;
    }

    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        String base64 = Base64.encodeBytes( array );
        // The Base64 text is marshalled as a string object from MarshallingUtils, using the same
        // instance table, and appended under parent.
        parent.appendChild( MarshallingUtils.newStringObject( base64 ).marshall( parent.getOwnerDocument(), table ) );
    }

    public Class getObjectFactoryClass() {
        return ByteArrayObjectImpl.Factory.class;
    }

    public static Class getFactoryClass() {
        return ByteArrayObjectImpl.Factory.class;
    }
    
    public boolean equals( Object obj ) {
        if ( ! ( obj instanceof ByteArrayObject ) )
            return false;
        // Compares content, so two distinct arrays holding the same bytes are equal, and hashCode
        // uses Arrays.hashCode to stay consistent with this.
        return Arrays.equals( array, ((ByteArrayObject)obj).getBytes() );
    }
    
    public int hashCode() {
        return Arrays.hashCode( array );
    }

    public static class Factory extends AbstractObjectFactory implements ByteArrayObjectFactory {
        
        public Object newObject( String className, Object [] args ) throws MarshallingException {
            if ( args.length == 0 )
                throw new MarshallingException( "bad marshalled form" );
            // Only the first argument is used: its text is decoded from Base64, which reverses
            // marshallContent.
            return new ByteArrayObjectImpl( Base64.decode( args[0].toString() ) );
        }
        
        public String getDefaultClass() {
            return ByteArrayObjectImpl.class.getName();
        }

        public ByteArrayObject newByteArrayObject(byte [] array ) {
            return new ByteArrayObjectImpl( array );
        }


    }

}
