/*
 * Wraps one boxed Float as a marshalled number object. It can be built from text or from the other
 * numeric wrapper types, compared, stored into Java arrays and dispatched to a Visitor. Values
 * from wider types are narrowed to float and may round. The nested Factory creates instances for
 * the marshalling layer, reads them back from streams and supplies a text-field editor that parses
 * typed input. Instances are leaves with no children to visit.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.FloatObjectFactory;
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

public class FloatObjectImpl extends PrimitiveTypeImpl implements FloatObject {

    /**
     * Only the constructor taking a Float can leave this null, which hashCode tolerates.
     */
    private Float value;

    /**
     * Every getDefault call returns this same shared instance.
     */
    public final static FloatObject ZERO = new FloatObjectImpl((float)0);
    public Object getDefault() {
        return ZERO;
    }

    /**
     * Default constructor - creates float object with zero value
     */
    public FloatObjectImpl() {
        value = new Float(0.0F);
    }

    public FloatObjectImpl(float value) {
        this.value = new Float(value);
    }

    public FloatObjectImpl(StringObject value) {
        this(value.getString());
    }

    /**
     * Parsing follows Float.valueOf, so "0.1" yields the nearest float and non-numeric text throws
     * NumberFormatException.
     */
    public FloatObjectImpl(String value) {
        this.value = Float.valueOf(value);
    }

    public FloatObjectImpl(Float value) {
        this.value = value;
    }

    /**
     * Narrowing rounds to the nearest float, and values beyond float's range become infinite. For
     * example, 1e39 becomes Float.POSITIVE_INFINITY.
     */
    public FloatObjectImpl(DoubleObject value) {
        this.value = new Float(value.getDouble().floatValue());
    }

    public FloatObjectImpl(ShortObject value) {
        this.value = new Float(value.getShort().shortValue());
    }

    public FloatObjectImpl(ByteObject value) {
        this.value = new Float(value.getByte().byteValue());
    }

    /**
     * An int above 2^24 can round: 16777217 becomes 16777216.0.
     */
    public FloatObjectImpl(IntegerObject value) {
        this.value = new Float(value.getInteger().intValue());
    }

    public FloatObjectImpl(LongObject value) {
        this.value = new Float(value.getLong().longValue());
    }

    public FloatObjectImpl(FloatObject value) {
        this.value = new Float(value.getFloat().floatValue());
    }

    /**
     * Succeeds only when the data object's toString parses as a float.
     */
    public FloatObjectImpl(DataObject value) throws MarshallingException {
        this(value.toString());
    }


    public Float getFloat() {
        return value;
    }

    public String toString() {
        return value.toString();
    }

    /**
     * Any NumberObject is converted with floatValue, which can round a double or long, and the
     * result is passed to AnnotatedObjectFactory.adopt with the source. Other input is rejected.
     */
    public Object cast(Object o) throws ClassCastException {
        if (o instanceof NumberObject)
            return AnnotatedObjectFactory.adopt(
                new FloatObjectImpl(
                    ((NumberObject)o).getNumber().floatValue()),
                o);
        else throw new ClassCastException("Invalid cast.");
    }

    /**
     * A float.class target stores the primitive, and Float or a supertype stores the boxed value.
     * Double.class is not a supertype of Float, so it reaches the ClassCastException.
     */
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException {
        if (castClass.equals(Float.TYPE))
            Array.setFloat(array, index, value.floatValue());
        else if (castClass.isAssignableFrom(Float.class))
            Array.set(array, index, value);
        else throw new ClassCastException("Bad cast.");
    }

    public Number getNumber() {
        return value;
    }

    /**
     * A boxed Float uses Float.equals, so NaN equals NaN and 0.0f differs from -0.0f. An ObjectRef
     * is unwrapped once. A NumberObject compares by its boxed number's equals, so a DoubleObject
     * holding 0.5 does not equal this object holding 0.5f. An RScriptException gives false.
     */
    public boolean equals(Object obj) {
        try {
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
     * A set proxy is dispatched in place of this object through the visit(FloatObject) overload.
     * The visitor's result is ignored and data is returned unchanged.
     */
    public Object accept(Visitor visitor, Object data) {
        Object proxy = getProxyObject();
        if (null == proxy) {
            visitor.visit((FloatObject)this, data);
        }
        else {
            visitor.visit((FloatObject)proxy, data);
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

    public static class Factory extends AbstractMarshalledObject.Factory implements FloatObjectFactory {

        /**
         * className is ignored, and FloatObjectImpl is always requested from the inherited
         * factory.
         */
        public Object newObject(String className, Object[] args) throws MarshallingException {
            return super.newObject(FloatObjectImpl.class.getName(), args);
        }

        public String getDefaultClass() {
            return FloatObjectImpl.class.getName();
        }

        public FloatObject newFloatObject() {
            return new FloatObjectImpl((float)0);
        }

        public FloatObject newFloatObject(float value) {
            return new FloatObjectImpl(value);
        }

        public FloatObject newFloatObject(String value) throws MarshallingException {
            return new FloatObjectImpl(value);
        }

        public FloatObject newFloatObject(FloatObject value) {
            return new FloatObjectImpl(value);
        }

        /**
         * Takes one object from the inherited stream reader and accepts it only if it is a
         * FloatObject.
         */
        public FloatObject newFloatObject(InputStream is) throws MarshallingException {
            Object um = newObject(is);
            if (um instanceof FloatObject)
                return (FloatObject)um;
            else
                throw new MarshallingException("Input stream contains no "+FloatObject.class.getName()+" instance.");
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            return new TextFieldEditor(object, modifier) {
                protected Object prepareObject(String s) {
                    // Text that Float.valueOf cannot parse throws NumberFormatException out of
                    // prepareObject.
                    return new FloatObjectImpl(s);
                }
            };
        }

    }

}
