/*
 * Wraps a boxed short as a marshalled primitive value that scripts and editors can create,
 * convert, compare and visit. Constructors narrow wider numbers and parse text, while increment
 * and decrement return new instances, so no method here changes value after construction. The
 * nested factory, reached through getObjectFactoryClass or getFactoryClass, builds instances
 * directly or from a stream and supplies a text-field editor whose input is parsed into a new
 * short object.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.ShortObjectFactory;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.TextFieldEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class ShortObjectImpl extends PrimitiveTypeImpl implements ShortObject {
    private Short value;

    /**
     * Shared zero returned by getDefault; one instance is enough because no method here reassigns
     * value.
     */
    public final static ShortObject ZERO = new ShortObjectImpl((short) 0);

    public Object getDefault()
    {
        return ZERO;
    }

    public ShortObjectImpl()
    {
        value = new Short((short) 0);
    }

    public ShortObjectImpl(short value)
    {
        this.value = new Short(value);
    }

    public ShortObjectImpl(StringObject value) {
        this(value.getString());
    }

    /**
     * Short.valueOf parses decimal text, so input such as "40000" or "1.5" throws
     * NumberFormatException; the StringObject and DataObject constructors also end up here.
     */
    public ShortObjectImpl(String value) {
        this.value = Short.valueOf(value);
    }

    public ShortObjectImpl(Short value)
    {
        this.value = value;
    }

    public ShortObjectImpl(ShortObject value) {
        this.value = new Short(value.getShort().shortValue());
    }

    public ShortObjectImpl(ByteObject value) {
        this.value = new Short(value.getByte().byteValue());
    }

    /**
     * shortValue keeps only the low 16 bits, so an integer 70000 becomes 4464 (70000 - 65536).
     */
    public ShortObjectImpl(IntegerObject value) {
        this.value = new Short(value.getInteger().shortValue());
    }

    public ShortObjectImpl(LongObject value) {
        this.value = new Short(value.getLong().shortValue());
    }

    public ShortObjectImpl(DataObject value) throws MarshallingException {
        this(value.toString());
    }

    public Short getShort()
    {
        return value;
    }

    public String toString()
    {
        return value.toString();
    }

    /**
     * The sum is computed as an int and cast back, so 32767 wraps to -32768; this instance is left
     * as is.
     */
    public Object increment() throws RScriptException {
        return new ShortObjectImpl((short) (value.shortValue() + 1));
    }

    public Object decrement() throws RScriptException {
        return new ShortObjectImpl((short) (value.shortValue() - 1));
    }

    /**
     * Any NumberObject is narrowed through its Number's shortValue, so 40000 becomes -25536. The
     * new object is passed with the source to AnnotatedObjectFactory.adopt; any other object
     * throws.
     */
    public Object cast(Object o) throws ClassCastException {
        if (o instanceof NumberObject) {
            return AnnotatedObjectFactory.adopt(new ShortObjectImpl(((NumberObject) o).getNumber().shortValue()), o);
        } else {
            throw new ClassCastException("Invalid cast.");
        }
    }

    /**
     * Arrays of primitive short get the unboxed value. A cast class that can hold a Short, such as
     * Number or Object, gets the boxed value. Any other class throws, int included.
     */
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException {
        if (castClass.equals(short.class))
            Array.setShort(array, index, value.shortValue());
        else if (castClass.isAssignableFrom(Short.class))
            Array.set(array, index, value);
        else
            throw new ClassCastException("Bad cast.");
    }

    public Number getNumber() {
        return value;
    }

    /**
     * An ObjectRef is unwrapped first. The other number's equals then decides, so a Short 5
     * matches but an Integer 5 does not under Integer.equals. An RScriptException counts as not
     * equal.
     */
    public boolean equals(Object obj)
    {
        try {
            if (obj instanceof ObjectRef)
                obj = ((ObjectRef) obj).getObject();

            if (!(obj instanceof NumberObject))
                return false;
            else return ((NumberObject) obj).getNumber().equals(value);
        }
        catch (RScriptException e) {
            return false;
        }
    }


    public int hashCode() {
        if (value != null) return value.hashCode();
        else return super.hashCode();
    }

    /**
     * When a proxy is set, the visitor sees the proxy instead of this instance; the visitor's
     * result is dropped and data is returned.
     */
    public Object accept(Visitor visitor, Object data)
    {
        Object proxy = getProxyObject();
        if (proxy == null)
            visitor.visit((ShortObject) this, data);
        else visitor.visit((ShortObject) proxy, data);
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

    public static class Factory extends AbstractMarshalledObject.Factory implements ShortObjectFactory
    {
        /**
         * className is ignored, so every object built by name is a ShortObjectImpl.
         */
        public Object newObject(String className, Object[] args) throws MarshallingException
        {
            return super.newObject(ShortObjectImpl.class.getName(), args);
        }

        public String getDefaultClass() {
          return ShortObjectImpl.class.getName();
        }

        public ShortObject newShortObject()
        {
            return new ShortObjectImpl((short) 0);
        }

        public ShortObject newShortObject(short value) {
            return new ShortObjectImpl(value);
        }

        public ShortObject newShortObject(String value) throws MarshallingException {
            return new ShortObjectImpl(value);
        }

        public ShortObject newShortObject(ShortObject value) {
            return new ShortObjectImpl(value);
        }

        /**
         * Only a ShortObject read through the inherited stream-based newObject is accepted;
         * anything else raises MarshallingException.
         */
        public ShortObject newShortObject(InputStream is) throws MarshallingException {
            Object um = newObject(is);
            if (um instanceof ShortObject)
                return (ShortObject) um;
            else throw new MarshallingException("Input stream contains no " +
                                                ShortObject.class.getName() + " instance.");

        }

        /**
         * Creates a text field editor that parses its input as a short.
         * @throws ObjectEditorException
         */
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier)
                throws ObjectEditorException {
          return new TextFieldEditor(object, modifier) {
                  // Editor text goes through the String constructor, so non-numeric or
                  // out-of-range input throws NumberFormatException.
                  protected Object prepareObject(String s) {
                      return new ShortObjectImpl(s);
                  }
          };
        }
    }
}
