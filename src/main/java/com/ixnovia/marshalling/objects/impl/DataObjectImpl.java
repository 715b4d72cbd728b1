/*
 * Holds an ordered list of arbitrary content objects, built from an array with blank strings
 * skipped, and exposes add, insert, replace and remove operations by index or by value. The insert
 * and replace operations turn index errors into MarshallingException. The nested Factory builds
 * instances from a single object, an array, a string, another data object, or an input stream that
 * is first unmarshalled. The Factory also supplies a DataObjectEditor for editing an instance.
 * Both the instance and the static factory-class lookups name this same Factory.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DataObjectFactory;
import com.ixnovia.marshalling.objects.DataObjectSchema;
import com.ixnovia.marshalling.objects.editors.DataObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * THe object instance is created by {@link DataObjectFactory}.
 * 
 */
public class DataObjectImpl extends AbstractDataObject implements Serializable
{
    /** Internal array of content objects. */
    private List data = new ArrayList();

    /**
     * Create an empty data object.
     */
    public DataObjectImpl()
    {
        super();
    }

    /**
     * Create the data object on the given objects. Blank strings are skipped.
     * @param value The list content parameter.
     */
    public DataObjectImpl(Object[] value)
    {
        super();
        // A null array yields an empty object rather than failing.
        if(value == null) {
            return;
        }
        for (int i = 0; i < value.length; i++) {
            // Only String elements whose trimmed text is empty are skipped; nulls and other types
            // are kept, so {"a", "  ", null, ""} stores "a" and null.
            if(value[i] instanceof String && "".equals(value[i].toString().trim())) {
                continue;
            }
            data.add(value[i]);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.objects.DataObject#getData()
     */
    public Object[] getData()
    {
        // The array is freshly sized to the list, so callers may change it without altering the
        // stored list, though the elements themselves are shared.
        return data.toArray(new Object[data.size()]);
    }

    public int hashCode() {
        // The hash follows the element list, so equal elements in the same order give equal
        // hashes, and any later change to the content changes it.
        return data.hashCode();
    }

    /**
     * @see com.ixnovia.marshalling.objects.DataObject#insertObject(int, java.lang.Object)
     */
    public void insertObject(int index, Object object) throws MarshallingException {
        try {
            // Valid indexes run from 0 to size inclusive; an index equal to size appends.
            data.add(index, object);
        }
        catch(IndexOutOfBoundsException e) {
            // Index errors are rethrown as MarshallingException carrying only the original
            // message.
            throw new MarshallingException(e.getMessage());
        }
    }

    /**
     * @see com.ixnovia.marshalling.objects.DataObject#setObject(int, java.lang.Object)
     */
    public Object setObject(int index, Object object) throws MarshallingException {
        try {
            // Returns the element that was replaced; the index must be below size.
            return data.set(index, object);
        }
        catch(IndexOutOfBoundsException e) {
            throw new MarshallingException(e.getMessage());
        }
    }

    /**
     * @see com.ixnovia.marshalling.objects.DataObject#addObject(java.lang.Object)
     */
    public void addObject(Object object) throws MarshallingException {
        data.add(object);
    }

    /**
     * @see com.ixnovia.marshalling.objects.DataObject#removeObject(java.lang.Object)
     */
    public void removeObject(Object object) throws MarshallingException {
        // Removes only the first equal element and does nothing if none matches.
        data.remove(object);
    }

    /**
     * @see com.ixnovia.marshalling.objects.DataObject#removeObject(int)
     */
    public void removeObject(int index) throws MarshallingException {
        // An out-of-range index here surfaces as IndexOutOfBoundsException rather than
        // MarshallingException.
        data.remove(index);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.AbstractMarshalledObject#getObjectFactoryClass()
     */
    public Class getObjectFactoryClass()
    {
        // Same class as getFactoryClass returns, so the instance and static lookups agree.
        return Factory.class;
    }

    /**
     * @return The factory class for the remarshalling.
     */
    public static Class getFactoryClass()
    {
        return Factory.class;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.marshalling.objects.DataObject.Factory
     */
    public static class Factory extends AbstractMarshalledObject.Factory
        implements DataObjectFactory
    {
        private DataObjectSchema schema;

        /**
         * Swaps in the new schema and returns the previous one, which is null on the first call.
         */
        public DataObjectSchema setDataObjectSchema(DataObjectSchema schema) {
            DataObjectSchema old = this.schema;
            this.schema = schema;
            return old;
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.AbstractObjectFactory#newObject(java.lang.String, java.lang.Object[])
         */
        public Object newObject(String className, Object[] args)
                throws MarshallingException {
            // A lone InputStream argument is unmarshalled and written back into the caller's
            // array, so the next step sees the decoded content instead of the stream.
            if(args.length == 1 && args[0] instanceof InputStream) {

                // this is a bit of hack: the parameter can be or the marshalled data list
                // or a passed input stream.
                args[0] = UnmarshallFactory.newInstance().unmarshall((InputStream)args[0]);
            }
            // The given class name is not used, and the whole args array is wrapped as one single
            // argument.
            return super.newObject(DataObjectImpl.class.getName(), new Object[] {args});
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.AbstractMarshalledObject.Factory#getDefaultClass()
         */
        public String getDefaultClass() {
            return DataObjectImpl.class.getName();
        }

        /**
         * Creating an object without a class name is not supported.
         */
        public Object newObject(Object[] args) throws MarshallingException {
            // Always fails, so callers must use the overload that takes a class name.
            throw new MarshallingException("There is no default class.");
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject()
         */
        public DataObject newDataObject() {
            return new DataObjectImpl();
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject(java.lang.Object)
         */
        public DataObject newDataObject(Object object) {
            // A blank String argument is dropped by the constructor, giving an empty object.
            return new DataObjectImpl(new Object[] {object});
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject(java.lang.Object[])
         */
        public DataObject newDataObject(Object[] objects) {
            return new DataObjectImpl(objects);
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject(com.ixnovia.marshalling.objects.DataObject)
         */
        public DataObject newDataObject(DataObject value) {
            // Copies the other object's elements into a new list and filters blank strings again;
            // the elements themselves are shared.
            return new DataObjectImpl(value.getData());
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject(java.lang.String)
         */
        public DataObject newDataObject(String value) {
            // Wrapped in StringObjectImpl, the value is no longer a raw String, so even a blank
            // string is kept.
            return newDataObject(new StringObjectImpl(value));
        }

        /* (non-Javadoc)
         * @see com.ixnovia.marshalling.objects.DataObjectFactory#newDataObject(java.io.InputStream)
         */
        public DataObject newDataObject(InputStream is) throws MarshallingException {
            // Whatever the stream yields must be a DataObject; any other result becomes a
            // MarshallingException.
            Object um = newObject(is);
            if(um instanceof DataObject) {
                return (DataObject)um;
            }
            throw new MarshallingException("Input stream contains no " + DataObject.class.getName()
                    + " instance.");
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            // The class name is not used; every object gets a DataObjectEditor.
            return new DataObjectEditor(object, modifier);
        }
    }


}
