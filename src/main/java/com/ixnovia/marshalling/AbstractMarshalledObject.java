package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.SerializableObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.marshalling.objects.impl.IntegerObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaMapper;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides basic operations for implementation of the <code>Marshalled</code> interface.
 */
public abstract class AbstractMarshalledObject implements Marshalled, NameRegister {

    /**
     * Holds lite-marshalled objects, keyed by identity hash, until LiteMarshallingFactory takes
     * them out. It is shared by all subclasses and threads, hence the synchronized map.
     */
    protected static final transient Map liteMarshallingCache = Collections.synchronizedMap(new HashMap());

    /**
     * State variable for the objetc's lite marshalling.
     * If true then the lite marshalling become to effect,
     * else the full marshalling become to effect.
     */
    protected transient boolean liteMarshalling = false;

    /**
     * Marshalls this object.
     * This method appends some ixnovia specific attributes to the element
     * representing marshalled object and delegates the marshalling of object's content
     * to individual subclasses trough an abstract method.
     * @param document the owner document (document that contains this.toString())
     * @param table instance table which receives the marshalled node, may be null
     * @see com.ixnovia.marshalling.InstanceTable
     */
    public org.w3c.dom.Element marshall(org.w3c.dom.Document document, InstanceTable table)
            throws MarshallingException {
        try {
            org.w3c.dom.Element e = document.createElement("object");
            e.setAttribute("class", getClass().getName());
            String divertHandler = getDivertHandlerClass();
            if (divertHandler != null) {
                e.setAttribute("divert", divertHandler);
            }
            // Lite mode writes only a cache key. The element can then be turned back into an
            // object only inside this JVM, and only once, while the entry is still cached.
            if (isLiteMarshallingSet()) {
                e.setAttribute("factory",
                        AbstractMarshalledObject.LiteMarshallingFactory.class.getName());
                // For example, an identity hash of 12345 is cached under 12345 and written as a
                // nested integer object holding 12345.
                Integer key = new Integer(System.identityHashCode(this));
                liteMarshallingCache.put(key, this);
                e.appendChild(new IntegerObjectImpl(key).marshall(document, table));
            } else {
                e.setAttribute("factory",
                        getObjectFactoryClass().getName());
                // The identity string must be a decimal integer; anything else throws
                // NumberFormatException, which is not wrapped here.
                Integer id = new Integer(MarshallingUtils.newIdObject(this).getIdentityString());
                e.setAttribute("id", id.toString());
                // Content is written before the node is registered, so the table only receives
                // fully built elements. The lite branch never registers a node.
                marshallContent(e, table);
                if (table != null) {
                    table.putNode(this, e);
                }
            }
            return e;
        } catch (org.w3c.dom.DOMException e) {
            throw new MarshallingException(e);
        }
    }


    /**
     * Reflective factory: loads the named class and calls a constructor chosen for the given
     * arguments.
     */
    public abstract static class Factory extends AbstractObjectFactory {
        /**
         * Constructs a new object inctance.
         *
         * Default implementation of this mehtod constructs a new object instance
         * using the java reflection mechanism from specified class name.
         *
         * Sub classes override this to construct the object instance suitable for them.
         * They typically use the java.lang.reflect or org.apache.commons packages.
         * Typical helper methods will look like this:
         * <pre>
         * public Object newObject(String className, Object[] args) throw MarshallingException {
         *     try {
         *         Class target = Class.forName(className);
         *         BeanUtils.instantiate(target);
         *     } catch (Exception e) {
         *         throw new MarshallingException(e);
         *     }
         * }
         * <pre>
         * For creating the new object from the specified class and arguments.
         *
         * If factory method supports multiple classes then class name determines
         * which type of object to instantiate.
         *
         * Factory method should instantiate the object according to specified args as following:
         * <ul>
         * <li><code>args[0]</code> is needed for instantiate method</li>
         * <li><code>args[n]</code> (for <code>n > 0</code>) is only additional argument for instantiate method</li>
         * <li><code>args[n]</code> (for <code>n >= 0</code>) is additional and optional argument for instantiate method</li>
         * </ul>
         *
         * The descriptions of the additional arguments should be provided by concrete factory if needed.
         *
         * Note :
         * <ul>
         * <li> if one or more arguments are stored in <code>org.w3c.dom.Element</code> object,
         * the real argument should be unmarshalled of the element
         * </li>
         * <li>
         * If the arguments list including only one argument this argument is instanceof <code>java.io.InputStream</code>,
         * the real argument should be unmarshalled from that stream. This is useful, for example,
         * when stream is url connection input stream.
         *</li>
         *</ul>
         * @param className object type
         * @param args all parameters whitch determine object for instantiating
         * @return new instance of the type specified by className which will be instantiate according to
         * the arguments list to <code>args</code>.
         * @exception MarshallingException if any error occurs during newInstance creation
         */
        public Object newObject(String className, Object[] args)
                throws MarshallingException {
            // A lone InputStream argument is replaced, in the caller's own array, by the object
            // unmarshalled from it.
            if (args.length == 1 && args[0] instanceof java.io.InputStream) {
                args[0] = UnmarshallFactory.newInstance().unmarshall((InputStream) args[0]);
            }
            try {
                // Uses the thread's context class loader, unlike the Class.forName calls in
                // AbstractObjectFactory.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                java.lang.Class clazz = loader.loadClass(className);
                java.lang.reflect.Constructor constr = JavaMapper.getConstructor(clazz, args);
                return constr.newInstance(args);
            } catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        /**
         * @see com.ixnovia.marshalling.ObjectFactory#newObject(java.lang.Object[])
         */
        public Object newObject(Object[] args)
                throws MarshallingException {
            return newObject(getDefaultClass(), args);
        }

    }

    /**
     * Counterpart of the lite branch in marshall: turns a cache key back into the original
     * instance.
     */
    public static class LiteMarshallingFactory extends AbstractObjectFactory {
        /**
         * Returns the object cached under the key in <code>arg[0]</code> and removes it from the cache.
         */
        public Object newObject(String className, Object[] arg)
                throws MarshallingException {
            // arg[0] must be the IntegerObject written by marshall; anything else throws
            // ClassCastException.
            IntegerObject key = (IntegerObject) arg[0];
            Object obj = liteMarshallingCache.get(key.getInteger());
            if (obj == null) {
                throw new MarshallingException("Lite marshalling factory cannot found the object in the cache.");
            }
            // Because the entry is removed, a second unmarshall of the same element fails with the
            // not-found exception.
            liteMarshallingCache.remove(key.getInteger());
            // A SerializableObject wrapper is unwrapped, so callers receive the held serializable
            // value instead.
            if (obj instanceof SerializableObject) {
                obj = ((SerializableObject) obj).getSerializable();
            }
            return obj;
        }

        /**
         * @see com.ixnovia.marshalling.ObjectFactory#newDefaultEditor(java.lang.Object, com.ixnovia.metadata.objecteditor.Modifier)
         */
        public com.ixnovia.metadata.objecteditor.ObjectEditor newDefaultEditor(
                String className, Object object, com.ixnovia.metadata.objecteditor.Modifier undoManager)
                throws com.ixnovia.metadata.objecteditor.ObjectEditorException {
            throw new UnsupportedOperationException("unsupported");
        }

        /**
         * @see com.ixnovia.marshalling.ObjectFactory#getDefaultClass()
         */
        public String getDefaultClass() {
            throw new UnsupportedOperationException("unsupported");
        }
    }

    /**
     * Null means no divert attribute is written; subclasses return a class name to add one.
     */
    public String getDivertHandlerClass() {
        return null;
    }


    /**
     * Writes toString, not the marshalled XML.
     */
    public void render(java.io.Writer writer)
            throws java.io.IOException {
        writer.write(this.toString());
    }


    /**
     * Marshalls the content of the <code>Marshalled</code> object.
     *
     * @see #marshall
     */
    protected abstract void marshallContent(org.w3c.dom.Element element, InstanceTable table)
            throws MarshallingException;

    /**
     * Switches lite marshalling on or off.
     * When on, <code>marshall</code> keeps this instance in an in-memory cache
     * and writes only its cache key instead of the object's content.
     */
    public synchronized void setLiteMarshalling(boolean directMode)
            throws MarshallingException {
        // Only affects later marshall calls. The flag is transient, so a Java-deserialized copy
        // starts in full marshalling mode.
        this.liteMarshalling = directMode;
    }

    public synchronized boolean isLiteMarshallingSet() {
        return liteMarshalling;
    }

    public Object get(String name)
            throws NameRegisterException {
        // setLiteMarshalling is the only name this register exposes; get and has answer null and
        // false for every other name.
        if ("setLiteMarshalling".equals(name)) {
            return new SetLiteMarshallingWrapper();
        }
        return null;
    }


    public boolean has(String name) {
        if ("setLiteMarshalling".equals(name)) {
            return true;
        }
        return false;
    }

    public void update(String name, Object value)
            throws NameRegisterException {
        // Other names are ignored without error.
        if ("setLiteMarshalling".equals(name)) {
            try {
                // Parsed with Boolean.valueOf: "true" or "TRUE" switch lite mode on, while "yes"
                // or "1" switch it off. A null value throws NullPointerException.
                setLiteMarshalling(Boolean.valueOf(value.toString()).booleanValue());
            } catch (MarshallingException e) {
                // Rethrown unchecked, with the original exception as cause.
                throw new RuntimeException(e);
            }
        }
    }

    //********************************** Private Classes  **********************************/

    /**
     * Make accessor for set lite marshalling mode operation.
     */
    private class SetLiteMarshallingWrapper implements Callable {
        public Object call(Object[] args)
                throws RScriptException {
            try {
                // args[0] must be a BooleanObject; a missing or wrongly typed argument surfaces as
                // RScriptException.
                BooleanObject on = (BooleanObject) args[0];
                setLiteMarshalling(on.getBoolean());
                // Returns TRUE on every success, whichever mode was set.
                return BooleanObjectImpl.TRUE;
            } catch (Exception e) {
                throw new RScriptException(e);
            }
        }
    }


}
