package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.ArrayObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObjectFactory;
import com.ixnovia.marshalling.objects.ByteArrayObjectFactory;
import com.ixnovia.marshalling.objects.ByteObjectFactory;
import com.ixnovia.marshalling.objects.CharObjectFactory;
import com.ixnovia.marshalling.objects.DataObjectFactory;
import com.ixnovia.marshalling.objects.DateObjectFactory;
import com.ixnovia.marshalling.objects.DocumentObjectFactory;
import com.ixnovia.marshalling.objects.DoubleObjectFactory;
import com.ixnovia.marshalling.objects.FloatObjectFactory;
import com.ixnovia.marshalling.objects.FolderObjectFactory;
import com.ixnovia.marshalling.objects.IdObjectFactory;
import com.ixnovia.marshalling.objects.IntegerObjectFactory;
import com.ixnovia.marshalling.objects.JavaClassWrapperFactory;
import com.ixnovia.marshalling.objects.LongObjectFactory;
import com.ixnovia.marshalling.objects.NullObjectFactory;
import com.ixnovia.marshalling.objects.SerializableObjectFactory;
import com.ixnovia.marshalling.objects.ShortObjectFactory;
import com.ixnovia.marshalling.objects.StringObjectFactory;
import com.ixnovia.marshalling.objects.ThrowableObjectFactory;
import com.ixnovia.util.Log;

/**
 * Entry point to every marshalled-object factory. The concrete class can be chosen with a system
 * property.
 */
public abstract class ObjectFactoryMap {

    private static final String OBJECT_FACTORY_MAP_CLASS_KEY = "com.ixnovia.marshalling.ObjectFactoryMap";

    private static ObjectFactoryMap instance;

    /**
     * Creates the map lazily on first use. The check is unsynchronised, so concurrent first calls
     * may each create an instance, and the last one assigned wins.
     */
    public static ObjectFactoryMap getInstance() {

        if (instance == null) {

            String mapClass = null;

            try {
                // The system property names the map class to use; when it is unset,
                // ObjectFactoryMapImpl is used.
                mapClass = System.getProperty(OBJECT_FACTORY_MAP_CLASS_KEY, ObjectFactoryMapImpl.class.getName());
            } catch (SecurityException e) {
                Log.err(e);
                // Where reading system properties is forbidden, the default class is used instead
                // of failing.
                mapClass = ObjectFactoryMapImpl.class.getName();
            }

            try {
                // The chosen class needs a public no-argument constructor. Any failure leaves
                // instance null, so the next call tries again.
                instance = (ObjectFactoryMap)Class.forName(mapClass).newInstance();
            } catch (Exception e) {
                Log.err(e);
                // Only the message is passed on; the cause itself is logged above.
                throw new IllegalStateException(e.getMessage());
            }
        }

        return instance;
    }

    public abstract String[] getFactoryNames();

    public abstract boolean isInternal(Class clazz);

    public abstract void addInternal(Class clazz);

    public abstract void removeInternal(Class clazz);

    public abstract ObjectFactory newFactory(String name) throws MarshallingException;

    /**
     * Clones by looking up the factory registered under the object's own class name and passing
     * the object as the single constructor argument. Whether the result is a deep or shallow copy
     * depends on that factory. A null object throws NullPointerException.
     */
    public static Object cloneObject(Object obj) throws MarshallingException {
        ObjectFactory fact = getInstance().newFactory(obj.getClass().getName());
        return fact.newObject(obj.getClass().getName(), new Object[]{obj});
    }

    /**
     * Element-wise clone. The first failure aborts the whole call, and no partial result is
     * returned.
     */
    public static Object[] cloneObjects(Object[] obj) throws MarshallingException {
        Object[] clones = new Object[ obj.length ];
        for (int i = 0; i < obj.length; i++) {
            clones[ i ] = cloneObject(obj[ i ]);
        }
        return clones;
    }

    /**
     * Returns the factory of NullObject instances.
     *
     * @return NullObject factory.
     */
    public abstract NullObjectFactory newNullObjectFactory();

    /**
     * Returns the factory of ByteObject instances.
     *
     * @return ByteObject factory.
     */
    public abstract ByteObjectFactory newByteObjectFactory();

    /**
     * Returns the factory of ShortObject instances.
     *
     * @return ShortObject factory.
     */
    public abstract ShortObjectFactory newShortObjectFactory();

    /**
     * Returns the factory of IntegerObject instances.
     *
     * @return IntegerObject factory.
     */
    public abstract IntegerObjectFactory newIntegerObjectFactory();

    /**
     * Returns the factory of LongObject instances.
     *
     * @return LongObject factory.
     */
    public abstract LongObjectFactory newLongObjectFactory();

    /**
     * Returns the factory of FloatObject instances.
     *
     * @return FloatObject factory.
     */
    public abstract FloatObjectFactory newFloatObjectFactory();

    /**
     * Returns the factory of DoubleObject instances.
     *
     * @return DoubleObject factory.
     */
    public abstract DoubleObjectFactory newDoubleObjectFactory();

    /**
     * Returns the factory of BooleanObject instances.
     *
     * @return BooleanObject factory.
     */
    public abstract BooleanObjectFactory newBooleanObjectFactory();

    /**
     * Returns the factory of CharObject instances.
     *
     * @return CharObject factory.
     */
    public abstract CharObjectFactory newCharObjectFactory();

    /**
     * Returns the factory of StringObject instances.
     *
     * @return StringObject factory.
     */
    public abstract StringObjectFactory newStringObjectFactory();

    /**
     * Returns the factory of ArrayObject instances.
     *
     * @return ArrayObject factory.
     */
    public abstract ArrayObjectFactory newArrayObjectFactory();

    /**
     * Returns the factory of DataObject instances.
     *
     * @return DataObject factory.
     */
    public abstract DataObjectFactory newDataObjectFactory();

    /**
     * Returns the factory of DocumentObject instances.
     *
     * @return DocumentObject factory.
     */
    public abstract DocumentObjectFactory newDocumentObjectFactory();

    /**
     * Returns the factory of FolderObject instances.
     *
     * @return FolderObject factory.
     */
    public abstract FolderObjectFactory newFolderObjectFactory();

    /**
     * Returns the factory of JavaClassWrapper instances.
     *
     * @return JavaClassWrapper factory.
     */
    public abstract JavaClassWrapperFactory newJavaClassWrapperFactory();

    /**
     * Returns the factory of IdObject instances.
     *
     * @return IdObject factory.
     */
    public abstract IdObjectFactory newIdObjectFactory();

    /**
     * Returns the factory of ThrowableObject instances.
     *
     * @return ThrowableObject factory.
     */
    public abstract ThrowableObjectFactory newThrowableObjectFactory();

    /**
     * Returns the factory of ByteArrayObject instances.
     *
     * @return ByteArrayObject factory.
     */
    public abstract ByteArrayObjectFactory newByteArrayObjectFactory();

    /**
     * Returns the factory of SerializableObject instances.
     *
     * @return SerializableObject factory.
     */
    public abstract SerializableObjectFactory newSerializableObjectFactory();

    /**
     * Returns the factory of DateObject instances.
     *
     * @return DateObject factory.
     */
    public abstract DateObjectFactory newDateObjectFactory();


}
