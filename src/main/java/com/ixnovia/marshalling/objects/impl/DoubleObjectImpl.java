/*
 * Wraps one boxed Double as a marshalled number object. It can be built from text or from the
 * other numeric wrapper types, compared, stored into Java arrays and dispatched to a Visitor.
 * Values from other number objects are read through their boxed value and widened to double. The
 * nested Factory creates instances for the marshalling layer, reads them back from streams and
 * supplies a text-field editor that parses typed input. Instances are leaves: acceptChildren never
 * visits anything.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.DoubleObjectFactory;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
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

public class DoubleObjectImpl extends PrimitiveTypeImpl implements DoubleObject {

    /**
     * Only the constructor taking a Double can leave this null, and hashCode allows for that case.
     */
    private Double value;

    /**
     * Every getDefault call returns this one shared instance rather than a fresh object.
     */
    public final static DoubleObject ZERO = new DoubleObjectImpl((double)0);
    public Object getDefault() {
        return ZERO;
    }

    /**
     * Default constructor - creates double object with zero value
     */
    public DoubleObjectImpl() {
        value = new Double(0.0);
    }

    public DoubleObjectImpl(double value) {
        this.value = new Double(value);
    }

    public DoubleObjectImpl(StringObject value) {
        this(value.getString());
    }

    /**
     * Parsing follows Double.valueOf, so "1e3" yields 1000.0 and text that is not a number throws
     * NumberFormatException.
     */
    public DoubleObjectImpl(String value) {
        this.value = Double.valueOf(value);
    }

    public DoubleObjectImpl(Double value) {
        this.value = value;
    }

    public DoubleObjectImpl(DoubleObject value) {
        this.value = new Double(value.getDouble().doubleValue());
    }

    public DoubleObjectImpl(ShortObject value) {
        this.value = new Double(value.getShort().shortValue());
    }

    public DoubleObjectImpl(ByteObject value) {
        this.value = new Double(value.getByte().byteValue());
    }

    public DoubleObjectImpl(IntegerObject value) {
        this.value = new Double(value.getInteger().intValue());
    }

    /**
     * Widening a long can round: 9007199254740993 (2^53 + 1) becomes 9007199254740992.0.
     */
    public DoubleObjectImpl(LongObject value) {
        this.value = new Double(value.getLong().longValue());
    }

    public DoubleObjectImpl(FloatObjectImpl value) {
        this.value = new Double(value.getFloat().floatValue());
    }

    /**
     * Succeeds only when the data object's toString is text that Double.valueOf accepts.
     */
    public DoubleObjectImpl(DataObject value) throws MarshallingException {
        this(value.toString());
    }


    public Double getDouble() {
        return value;
    }

    public String toString() {
        return value.toString();
    }

    /**
     * Accepts any NumberObject, converts its number with doubleValue, and passes the new object to
     * AnnotatedObjectFactory.adopt together with the source. Any other input is rejected.
     */
    public Object cast(Object o) throws ClassCastException {
        if (o instanceof NumberObject)
            return AnnotatedObjectFactory.adopt(new DoubleObjectImpl(((NumberObject)o).getNumber().doubleValue()), o);
        else throw new ClassCastException("Invalid cast.");
    }

    /**
     * A double.class target stores the primitive, and Double or a supertype such as Number or
     * Object stores the boxed value. For example, castClass Integer.class reaches the
     * ClassCastException.
     */
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException {
        if (castClass.equals(Double.TYPE))
            Array.setDouble(array, index, value.doubleValue());
        else if (castClass.isAssignableFrom(Double.class))
            Array.set(array, index, value);
        else throw new ClassCastException("Bad cast.");
    }

    public Number getNumber() {
        return value;
    }

    /**
     * A boxed Double is compared with Double.equals, so NaN equals NaN and 0.0 differs from -0.0.
     * An ObjectRef is unwrapped once. A NumberObject is compared through its own boxed number's
     * equals, so an IntegerObject holding 1 does not equal this object holding 1.0. An
     * RScriptException while unwrapping or reading yields false.
     */
    public boolean equals(Object obj) {
        try {
            if (obj instanceof Double)
                return ((Double)obj).equals(value);
            if (obj instanceof Float)
                return ((Float)obj).equals(value);
            if (obj instanceof ObjectRef)
                obj = ((ObjectRef)obj).getObject();
            if (obj instanceof NumberObject)
                return ((NumberObject)obj).getNumber().equals(value);
            return false;
        }
        catch (RScriptException ex) {
            return false;
        }
    }

    public int hashCode() {
        if (value != null)
            return value.hashCode();
        else
            return super.hashCode();
    }

    /**
     * When a proxy is set it is dispatched instead of this object, and the cast picks the
     * visit(DoubleObject) overload. The visitor's result is ignored and data comes back unchanged.
     */
    public Object accept(Visitor visitor, Object data) {
        Object proxy = getProxyObject();
        if (null == proxy) {
            visitor.visit((DoubleObject)this, data);
        }
        else {
            visitor.visit((DoubleObject)proxy, data);
        }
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

    public static class Factory extends AbstractMarshalledObject.Factory implements DoubleObjectFactory {

        /**
         * className is ignored, and the inherited factory is always asked for DoubleObjectImpl.
         */
        public Object newObject(String className, Object[] args) throws MarshallingException {
            return super.newObject(DoubleObjectImpl.class.getName(), args);
        }

        public String getDefaultClass() {
            return DoubleObjectImpl.class.getName();
        }

        public DoubleObject newDoubleObject() {
            return new DoubleObjectImpl((double)0);
        }

        public DoubleObject newDoubleObject(double value) {
            return new DoubleObjectImpl(value);
        }

        public DoubleObject newDoubleObject(String value) throws MarshallingException {
            return new DoubleObjectImpl(value);
        }

        public DoubleObject newDoubleObject(DoubleObject value) {
            return new DoubleObjectImpl(value);
        }

        /**
         * Reads one object with the inherited stream reader and rejects any result that is not a
         * DoubleObject.
         */
        public DoubleObject newDoubleObject(InputStream is) throws MarshallingException {
            Object um = newObject(is);
            if (um instanceof DoubleObject)
                return (DoubleObject)um;
            else
                throw new MarshallingException("Input stream contains no "+DoubleObject.class.getName()+" instance.");
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            return new TextFieldEditor(object, modifier) {
                // Non-numeric typed text makes Double.valueOf throw NumberFormatException out of
                // prepareObject.
                protected Object prepareObject(String s) {
                    return new DoubleObjectImpl(s);
                }
            };
        }

    }

}
