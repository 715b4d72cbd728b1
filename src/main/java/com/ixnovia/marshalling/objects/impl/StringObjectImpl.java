/*
 * Holds a string in its marshalled, escaped form and builds the unescaped text lazily for
 * toString, equals and member access. Marshalling writes the raw value wrapped in double quotes,
 * and the nested factory joins its arguments and strips one pair of enclosing quotes, so hi is
 * written as "hi" and read back as hi. Conversion constructors store the toString form of wrapped
 * numbers, and cast turns any object into a string object through its toString. The factory also
 * supplies a string editor that wraps edited text in a new instance.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectFactory;
import com.ixnovia.marshalling.objects.editors.StringObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The marshalled form of strings may contain escaped
 * sequences, which are unescaped by toString().
 */
public class StringObjectImpl extends PrimitiveTypeImpl implements com.ixnovia.marshalling.objects.StringObject
{
     /**
      * Raw text with its escape sequences still in place; getString, hashCode, insertToArray and
      * marshallContent use this form.
      */
     private String value;
     /**
      * Cache of the unescaped text, null until unescape first runs; toString, equals and get all
      * read it through unescape.
      */
     private String unescaped;

    /**
     * Shared empty string returned by getDefault.
     */
    public final static StringObject ZERO = new StringObjectImpl("");

    /**
     * Creates a string from zero or one argument.
     * @throws com.ixnovia.marshalling.objects.RScriptException if more than one argument is passed
     */
    public StringObjectImpl(Object [] args) throws RScriptException {
        if (args.length > 1)
            throw new RScriptException(this, "Only one or zero arguments allowed.");
        if (args.length == 0)
             value = "";
        else value = args[0].toString() ;
    }

    public StringObjectImpl()
    {
        value = "";
    }

    public StringObjectImpl(StringObject value)
    {
        this.value = new String(value.getString());
    }

    public StringObjectImpl(String string)
    {
        this.value = string;
    }

    public StringObjectImpl(DoubleObject value) {
        this.value = new String(value.getDouble().toString());
    }

    public StringObjectImpl(ShortObject value) {
        this.value = new String(value.getShort().toString());
    }

    public StringObjectImpl(ByteObject value) {
        this.value = new String(value.getByte().toString());
    }

    public StringObjectImpl(IntegerObject value) {
        this.value = new String(value.getInteger().toString());
    }

    public StringObjectImpl(LongObject value) {
        this.value = new String(value.getLong().toString());
    }

    public StringObjectImpl(FloatObject value) {
        this.value = new String(value.getFloat().toString());
    }

    public StringObjectImpl(DataObject value) throws MarshallingException {
        this(value.toString());
    }

    public String getString()
    {
        return value;
    }

    public Object getDefault() {
        return ZERO;
    }

    public String toString()
    {
      return unescape();
    }

    /**
     * The cached text is returned if present; otherwise it is built from value under the instance
     * lock. Each pass turns a backslash followed by a letter into the matching control character,
     * with backslash-quote handled first. For example, a raw a\"b\tc becomes a"b, then a tab, then
     * c.
     */
    private String unescape() {
        if (unescaped != null) return unescaped;
        synchronized(this) {
            unescaped = value;
            unescaped = replace(unescaped, "\\\\\"", "\"");
            unescaped = replace(unescaped, "\\\\n", "\n");
            unescaped = replace(unescaped, "\\\\r", "\r");
            unescaped = replace(unescaped, "\\\\t", "\t");
            unescaped = replace(unescaped, "\\\\b", "\b");
            unescaped = replace(unescaped, "\\\\f", "\f");
            return unescaped;
        }
    }

    /**
     * patt is compiled as a regular expression on every call. Each match is copied as repl into a
     * buffer with appendReplacement, followed by the unmatched tail. None of the replacements
     * passed here contains a backslash or dollar sign, which appendReplacement would treat
     * specially.
     */
    private static String replace(String seq, String patt, String repl) {
        Pattern p = Pattern.compile(patt);
        Matcher m = p.matcher(seq);
        StringBuffer sb = new StringBuffer();
        boolean result = m.find();
        while (result) {
            m.appendReplacement(sb, repl);
            result = m.find();
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns true if the string form of the passed object
     * is equal to this string's unescaped content.
     * @param obj the object to test
     * @return whether or not the object represents an equal object.
     */
    public boolean equals(Object obj) {
        try {
            if (obj == null) return false;
            if (obj instanceof ObjectRef)
                obj = ((ObjectRef) obj).getObject();
            // Both sides are compared in printed form, so a ShortObjectImpl holding 12 equals a
            // string object holding 12.
            return obj.toString().equals(this.toString());
        }
        catch (RScriptException e)
        {
            return false;
        }
    }

    public int hashCode() {
        if (value != null) return value.hashCode();
        else return super.hashCode();
    }

    /**
     * Casts any object to a string object.
     * @throws java.lang.ClassCastException
     */
    public Object cast(Object o) throws ClassCastException {
        // A StringObject is returned as the same instance rather than a new one.
        if (o instanceof StringObject)
            return o;
        else return AnnotatedObjectFactory.adopt(new StringObjectImpl(o.toString()), o);
    }

    /**
     * Inserts the string into a Java array; only String is
     * accepted as the cast class.
     * @throws java.lang.ClassCastException
     */
    public void insertToArray(Object array, int index, Class castClass) throws ClassCastException
    {
        // Only an exact String cast class is accepted, not Object or CharSequence. The raw escaped
        // value is stored, not the unescaped text.
        if (castClass.equals(String.class))
            Array.set(array, index, value);
        else throw new ClassCastException("Bad cast.");
    }

    public Object get(String name) {
        // The accessor receives the unescaped text rather than the raw value, together with String
        // as the class and the given name.
        return new JavaMemberAccessorImpl(String.class, unescape(), name);
    }

    public Object accept(Visitor visitor, Object data) {
        Object proxy = getProxyObject();
        // When a proxy is set, the visitor sees it instead of this instance; data is returned
        // unchanged.
        if (proxy == null)
            visitor.visit((StringObject) this, data);
        else visitor.visit((StringObject) proxy, data);
        return data;
    }

    public Object acceptChildren(Visitor visitor, Object data) {
        return data;
    }

    /**
     * Appends the quoted value as a Text node to a parent's child nodes.
     * @throws MarshallingException
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        // The raw value is written with its escapes intact between double quotes, so hi becomes
        // the text node "hi". Factory.newObject strips those quotes when reading it back.
        parent.appendChild(parent.getOwnerDocument().
                                createTextNode("\"" + value + "\""));
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }

    public static Class getFactoryClass() {
        return Factory.class;
    }

    public static final class Factory extends AbstractObjectFactory implements StringObjectFactory
    {
        public Object newObject(String className, Object[] args) throws MarshallingException
        {
            // With no arguments an empty string is returned. A single InputStream argument is
            // first replaced by the object unmarshalled from it, and that object's toString is
            // used below.
            if (args.length == 0)
                return new StringObjectImpl();
            else if (args.length == 1 && args[0] instanceof InputStream)
                args[0] = UnmarshallFactory.newInstance().unmarshall((InputStream) args[0]);

            String value = "";
            // All arguments are joined in their toString forms, so (a, b) gives ab; className is
            // never consulted.
            for (int i = 0; i < args.length; i++)
                value += args[i].toString();
            if ("".equals(value)) return new StringObjectImpl(value);
            // One pair of enclosing quotes is removed, so "hi" yields hi, while hi and "hi stay as
            // they are.
            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
                return new StringObjectImpl(value.substring(1, value.length() - 1));
            else return new StringObjectImpl(value);
        }

        public String getDefaultClass() {
          return StringObjectImpl.class.getName();
        }

        public StringObject newStringObject()
        {
            return new StringObjectImpl();
        }


        /**
         * Each primitive overload stores its wrapper's toString, so 1.5f gives 1.5 and true gives
         * true.
         */
        public StringObject newStringObject(byte value) {
            return new StringObjectImpl(new Byte(value).toString());
        }

        public StringObject newStringObject(short value) {
            return new StringObjectImpl(new Short(value).toString());
        }

        public StringObject newStringObject(int value) {
            return new StringObjectImpl(new Integer(value).toString());
        }

        public StringObject newStringObject(long value) {
            return new StringObjectImpl(new Long(value).toString());
        }

        public StringObject newStringObject(float value) {
            return new StringObjectImpl(new Float(value).toString());
        }

        public StringObject newStringObject(double value) {
            return new StringObjectImpl(new Double(value).toString());
        }

        public StringObject newStringObject(boolean value) {
            return new StringObjectImpl(new Boolean(value).toString());
        }

        public StringObject newStringObject(char value) {
            return new StringObjectImpl(new Character(value).toString());
        }

        public StringObject newStringObject(String value)
        {
            return new StringObjectImpl(value);
        }

        public StringObject newStringObject(StringObject value) {
            return new StringObjectImpl(value);
        }

        public StringObject newStringObject(InputStream is) throws MarshallingException {
            // The stream is read through newObject above. A result that is not a StringObject
            // raises MarshallingException.
            Object um = newObject(is);
            if (um instanceof StringObject)
                return (StringObject) um;
            else throw new MarshallingException("Input stream contains no " +
                                                StringObject.class.getName() + " instance.");
        }

        /**
         * Creates a string editor that wraps its input in a new string object.
         * @throws ObjectEditorException
         */
        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier)
                throws ObjectEditorException {
            return new StringObjectEditor(object, modifier) {
                protected Object prepareObject(String s) {
                    // Typed text becomes the raw value, so any escape sequences the user enters
                    // are kept and only resolved by toString.
                    return new StringObjectImpl(s);
                }
            };
        }
    }
}
