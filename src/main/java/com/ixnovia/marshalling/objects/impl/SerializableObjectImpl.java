/*
 * Wraps a Java Serializable value so it can be marshalled into a DOM element as a byte-array child
 * and rebuilt from one. marshallContent serializes the value with standard Java serialization, or
 * uses an empty byte array for null, and lets a ByteArrayObject marshall those bytes under the
 * parent. The nested Factory reverses this by deserializing the first parameter's bytes through
 * the private constructor under a class filter. It then returns the unwrapped value rather than
 * the wrapper.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.SerializableObject;
import com.ixnovia.marshalling.objects.SerializableObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class SerializableObjectImpl extends AbstractMarshalledObject
    implements SerializableObject
{
    private final Serializable object;

    /**
     * Classes a marshalled payload may hold: the JDK's base module and this product's own.
     */
    private static final ObjectInputFilter ACCEPTED_CLASSES =
        ObjectInputFilter.Config.createFilter("java.base/*;com.ixnovia.**;!*");

    public SerializableObjectImpl(Serializable ser)
    {
        object = ser;
    }

    private SerializableObjectImpl(ByteArrayObject bao)
        throws IOException, ClassNotFoundException
    {
        byte[] b = bao.getBytes();
        // An empty array is what marshallContent writes for a null value, so it decodes back to
        // null without opening a stream.
        if (b.length == 0) {
            object = null;
        } else {
            ByteArrayInputStream bis = new ByteArrayInputStream(bao.getBytes());
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The filter has to be installed before readObject, since the stream refuses a filter
            // once reading has begun.
            ois.setObjectInputFilter(ACCEPTED_CLASSES);
            object = (Serializable)ois.readObject();
            ois.close();
        }
    }

    public static class Factory extends AbstractObjectFactory
        implements SerializableObjectFactory
    {
        public Object newObject(String className, Object[] params)
            throws MarshallingException
        {
            // The marshalled form must carry the ByteArrayObject as its first parameter; anything
            // else is rejected before any bytes are read.
            if ((params.length == 0)
                    || !(params[0] instanceof ByteArrayObject)) {
                throw new MarshallingException("bad marshalled form");
            }

            try {
                // The caller receives the deserialized value itself, or null for an empty payload,
                // not a SerializableObjectImpl.
                return new SerializableObjectImpl((ByteArrayObject)
                                                  params[0]).getSerializable();
            } catch (IOException ioException) {
                throw new MarshallingException(ioException);
            } catch (ClassNotFoundException classNotFoundException) {
                throw new MarshallingException(classNotFoundException);
            }
        }

        /**
         * Returns class fulname of this object - abstract method from the corresponding
         * base class.
         */
        public String getDefaultClass()
        {
            return SerializableObjectImpl.class.getName();
        }
        
        
        public SerializableObject newSerializableObject(Serializable ser)
        {
            return new SerializableObjectImpl(ser);
        }
    }

    public Serializable getSerializable()
    {
        return object;
    }

    /**
     * Only stored and returned by the accessors below; marshalling does not read it.
     */
    private Object proxy;
    
    public Object getProxyObject(){
        return proxy;
    }
    
    public Object getRealObject(){
        return this;
    }
    
    public void setProxyObject(Object obj){
        proxy=obj;
    }
    
    protected void marshallContent(Element parent,InstanceTable table) throws MarshallingException
    {
        try {
            ByteArrayObject cont;
            if (object == null) {
                cont = MarshallingUtils.newByteArrayObject(new byte[0]);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(object);
                // Closing flushes the stream's buffered data, so toByteArray on the next line sees
                // the complete serialized form.
                oos.close();
                cont = MarshallingUtils.newByteArrayObject(bos.toByteArray());
            }
            parent.appendChild(cont.marshall( parent.getOwnerDocument(),table ));
        } catch (IOException ioException) {
            throw new MarshallingException(ioException);
        } catch (DOMException domException) {
            throw new MarshallingException(domException);
        } catch (MarshallingException marshallingException) {
            throw new MarshallingException(marshallingException);
        }

    }
    
    public Class getObjectFactoryClass()
    {
        return Factory.class;
    }
    
    public static Class getFactoryClass()
    {
        return Factory.class;
    }

    /**
     * When the wrapped value is null, the result is true only for a null argument. Otherwise any
     * SerializableObject whose wrapped value equals this one matches.
     */
    public boolean equals(Object obj) {
        if ( object == null )
            return obj == null ? true : false;
        if ( obj instanceof SerializableObject )
            return object.equals(
                    ((SerializableObject)obj).getSerializable());
        else
            return false;
    }
    
    public int hashCode() {
        // Hashes the wrapped value, so it agrees with equals for non-null contents.
        return object == null ? 0 : object.hashCode();
    }
    
}
