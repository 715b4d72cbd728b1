package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DateObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.SerializableObject;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.marshalling.objects.impl.BeanMarshallerImpl;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class that hides all details of object creation by providing
 * set of static methods.
 */
public class MarshallingUtils {

    /**
     * Declared for pretty-printing templates, but no method in this class reads or assigns it, so
     * every transformer here is built without templates.
     */
    static Templates prettyXmlTempl;

    /**
     * Marshalls the object as XML into the given byte stream, without an XML declaration, and
     * returns the instance table filled during marshalling. A non-Marshalled argument is wrapped
     * in a BeanMarshallerImpl first. Unlike createMarshallStream, a null argument is not turned
     * into the null object and is wrapped as it is.
     */
    public static InstanceTable marshallToStream(final Object marshall, final OutputStream os, final String encoding)
        throws MarshallingException {

        Object toMarshall = marshall;

        if (!(toMarshall instanceof Marshalled)) {
            toMarshall = new BeanMarshallerImpl(toMarshall);
        }

        try {

            // A fresh document and instance table are made on every call, so no state is shared
            // between calls.
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final InstanceTable table = new InstanceTableImpl();
            final Element e = ((Marshalled)toMarshall).marshall(doc, table);
            // The element is attached to the document only while it is transformed; it is detached
            // again before returning.
            doc.appendChild(e);

            final Transformer transf = TransformerFactory.newInstance().newTransformer();

            transf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // With a null encoding the transformer keeps its own default output encoding.
            if (encoding != null) {
                transf.setOutputProperty(OutputKeys.ENCODING, encoding);
            }

            // The source is the element rather than the document, so only that subtree is written
            // to the stream.
            final DOMSource source = new DOMSource(e);
            final StreamResult result = new StreamResult(os);
            transf.transform(source, result);

            // Detaching the root leaves the document empty again; this step is skipped if the
            // transform throws.
            doc.removeChild(doc.getDocumentElement());
            return table;

        } catch (TransformerConfigurationException e) {
            throw new MarshallingException(e);
        } catch (TransformerException e) {
            throw new MarshallingException(e);
        } catch (ParserConfigurationException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Writer variant of the method above. The steps are the same, except characters go straight to
     * the writer; the encoding only sets the output property and never converts bytes here.
     */
    public static InstanceTable marshallToStream(final Object marshall, final Writer writer, final String encoding)
        throws MarshallingException {

        Object toMarshall = marshall;

        if (!(toMarshall instanceof Marshalled)) {
            toMarshall = new BeanMarshallerImpl(toMarshall);
        }

        try {

            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final InstanceTable table = new InstanceTableImpl();
            final Element e = ((Marshalled)toMarshall).marshall(doc, table);
            doc.appendChild(e);

            final Transformer transf = TransformerFactory.newInstance().newTransformer();

            transf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            if (encoding != null) {
                transf.setOutputProperty(OutputKeys.ENCODING, encoding);
            }

            final DOMSource source = new DOMSource(e);
            final StreamResult result = new StreamResult(writer);
            transf.transform(source, result);

            doc.removeChild(doc.getDocumentElement());
            return table;

        } catch (TransformerConfigurationException e) {
            throw new MarshallingException(e);
        } catch (TransformerException e) {
            throw new MarshallingException(e);
        } catch (ParserConfigurationException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Uses UTF-8 as the encoding.
     */
    public static InputStream createMarshallStream(final Object marshall) throws MarshallingException {
        return createMarshallStream(marshall, "UTF-8");
    }

    /**
     * Marshalls the object to XML in memory and returns the result as a byte stream in the given
     * encoding. A null object is marshalled as the null object. Because the whole text is buffered
     * in a StringWriter first, a large object graph is held in memory twice, once as text and once
     * as bytes.
     */
    public static InputStream createMarshallStream(final Object marshall, final String encoding)
        throws MarshallingException {

        Object toMarshall = marshall;

        if (toMarshall == null) {
            toMarshall = getNullObject();
        } else {
            if (!(toMarshall instanceof Marshalled)) {
                toMarshall = new BeanMarshallerImpl(toMarshall);
            }
        }

        try {

            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element e = ((Marshalled)toMarshall).marshall(doc, new InstanceTableImpl());
            doc.appendChild(e);

            final Transformer transf = TransformerFactory.newInstance().newTransformer();
            // Here the whole document is the source, unlike marshallToStream, which transforms
            // only the element.
            final DOMSource source = new DOMSource(doc);
            final StringWriter writer = new StringWriter();
            final StreamResult result = new StreamResult(writer);

            transf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The encoding has to be non-null: it is set without a null check and is then passed
            // to getBytes, which would throw on null.
            transf.setOutputProperty(OutputKeys.ENCODING, encoding);
            transf.transform(source, result);
            doc.removeChild(doc.getDocumentElement());

            // The same encoding is used for the declared output property and for the actual byte
            // conversion, so the two always agree.
            return new ByteArrayInputStream(writer.toString().getBytes(encoding));
        } catch (TransformerConfigurationException e) {
            throw new MarshallingException(e);
        } catch (TransformerException e) {
            throw new MarshallingException(e);
        } catch (ParserConfigurationException e) {
            throw new MarshallingException(e);
        } catch (UnsupportedEncodingException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Method allows to make a copy of object through marshalling/unmarshalling
     * of it. Resulting copy of identical to source but
     * <b>SURELY</b> is another instance (all internal object references will
     * be resolved as well).
     *
     * @param object object for which the copy should be created.
     *
     * @return new instance with copied data.
     *
     * @throws MarshallingException in case if Marhalling or Unmarshalling failed.
     */
    public static Object makeCopy(final Marshalled object) throws MarshallingException {
        // The copy goes through a full XML round trip, so its cost grows with the size of the
        // object graph.
        return UnmarshallFactory.newInstance().unmarshall(MarshallingUtils.createMarshallStream(object));
    }

    /**
     * Creates instance of ByteObject based on considered byte value.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param b value of the object.
     *
     * @return initialized object instance.
     */
    public static ByteObject newByteObject(final byte b) {
        return ObjectFactoryMap.getInstance().newByteObjectFactory().newByteObject(b);
    }

    /**
     * Creates instance of ShortObject based on considered short value.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param s value of the object.
     *
     * @return initialized object instance.
     */
    public static ShortObject newShortObject(final short s) {
        return ObjectFactoryMap.getInstance().newShortObjectFactory().newShortObject(s);
    }

    /**
     * Creates instance of IntegerOject based on considered integer.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param i value of the object.
     *
     * @return initialized object instance.
     */
    public static IntegerObject newIntegerObject(final int i) {
        return ObjectFactoryMap.getInstance().newIntegerObjectFactory().newIntegerObject(i);
    }

    /**
     * Creates instance of LongObject based on considered long value.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param l value of the object.
     *
     * @return initialized object instance.
     */
    public static LongObject newLongObject(final long l) {
        return ObjectFactoryMap.getInstance().newLongObjectFactory().newLongObject(l);
    }

    /**
     * Creates instance of FloatObject based on considered float value.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param f value of the object.
     *
     * @return initialized object instance.
     */
    public static FloatObject newFloatObject(final float f) {
        return ObjectFactoryMap.getInstance().newFloatObjectFactory().newFloatObject(f);
    }

    /**
     * Creates instance of DoubleObject based on considered double.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param d value of the object.
     *
     * @return initialized object instance.
     */
    public static DoubleObject newDoubleObject(final double d) {
        return ObjectFactoryMap.getInstance().newDoubleObjectFactory().newDoubleObject(d);
    }

    /**
     * Returns singleton instance of boolean object represented instance. Usage of this
     * method is preferable, since boolean objects are singletons.
     *
     * @param b value of boolean data.
     *
     * @return corresponding boolean object instance.
     * @see BooleanObject
     * @see BooleanObjectFactory
     */
    public static BooleanObject getBooleanObject(final boolean b) {
        // Both branches fetch the boolean factory again from the map rather than reusing one
        // reference.
        return b ? ObjectFactoryMap.getInstance().newBooleanObjectFactory().getTrue() : ObjectFactoryMap.getInstance().newBooleanObjectFactory().getFalse();
    }

    /**
     * Returns singleton instance of 'false' boolean object.
     *
     * @return singleton value of 'false'.
     * @see BooleanObject
     * @see BooleanObjectFactory
     */
    public static BooleanObject getFalse() {
        return ObjectFactoryMap.getInstance().newBooleanObjectFactory().getFalse();
    }

    /**
     * Returns singleton instance of 'true' boolean object.
     *
     * @return singleton value of 'true'.
     * @see BooleanObject
     * @see BooleanObjectFactory
     */
    public static BooleanObject getTrue() {
        return ObjectFactoryMap.getInstance().newBooleanObjectFactory().getTrue();
    }

    /**
     * Creates instance of DateObject based on current date.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @return initialized object instance with current date in it.
     */
    public static DateObject newDateObject() {
        // The date is taken at the moment of the call.
        return ObjectFactoryMap.getInstance().newDateObjectFactory().newDateObject(new Date());
    }

    /**
     * Creates instance of DateObject based on the given date.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param date initialization date
     *
     * @return initialized object instance with the given date in it.
     */
    public static DateObject newDateObject(final Date date) {
        return ObjectFactoryMap.getInstance().newDateObjectFactory().newDateObject(date);
    }

    /**
     * Returns instance of NullObject (NullObject is singleton class).
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @return the null object instance.
     */
    public static NullObject getNullObject() {
        return ObjectFactoryMap.getInstance().newNullObjectFactory().getNullObject();
    }

    /**
     * Creates instance of CharObject.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param c value of the object.
     *
     * @return initialized object instance.
     */
    public static CharObject newCharObject(final char c) {
        return ObjectFactoryMap.getInstance().newCharObjectFactory().newCharObject(c);
    }

    /**
     * Creates the string object.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param s value of the string.
     *
     * @return initialized object.
     */
    public static StringObject newStringObject(final String s) {
        return ObjectFactoryMap.getInstance().newStringObjectFactory().newStringObject(s);
    }

    /**
     * Creates uninitialized array object.
     *
     * @param elementClass class of element.
     * @param dimension    dimensions of array.
     *
     * @return initialized array instance.
     */
    public static ArrayObject newArrayObject(final Class elementClass, final int dimension) {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(elementClass, dimension);
    }

    /**
     * Creates uninitialized array object with one first value.
     *
     * @param elementClass class of element.
     * @param dimension    dimensions of array.
     * @param element      the single element to add
     *
     * @return initialized array instance with single component.
     */
    public static ArrayObject newArrayObject(final Class elementClass, final int dimension, final Object element) throws MarshallingException {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(elementClass, dimension, element);
    }

    public static ArrayObject newArrayObject(final Class elementClass, final int dimension, final Object[] elements) throws MarshallingException {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(elementClass, dimension, elements);
    }

    /**
     * Appends the element to the end of initialized array.
     *
     * @param array   array object where new element should be added.
     * @param element element to add.
     *
     * @return newly created array.
     */
    public static ArrayObject newArrayObject(final ArrayObject array, final Object element) throws MarshallingException {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(array, element);
    }

    public static ArrayObject newArrayObject(final ArrayObject array, final Object[] elements) throws MarshallingException {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(array, elements);
    }

    public static ArrayObject newArrayObject(final Object element) {
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(element);
    }

    /**
     * Builds a one-dimensional array of string objects from the map. Each value's text becomes an
     * element, annotated with its key's text. Element order follows the map's iteration order. A
     * null key or value throws NullPointerException on toString.
     */
    public static ArrayObject newArrayObject(final Map map) throws MarshallingException {
        final StringObject[] elems = new StringObject[map.size()];
        int i = 0;
        for (final Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            StringObject elem = newStringObject(entry.getValue().toString());
            // The return value of annotate is ignored here, so this relies on annotate changing
            // elem in place. newDataObject(Properties) assigns the result instead.
            AnnotatedObjectFactory.annotate(elem, newStringObject(entry.getKey().toString()));
            elems[i++] = elem;
        }
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(StringObject.class, 1, elems);
    }

    /**
     * Same as the map variant but without annotations. Each element's text is taken from toString,
     * so a null element throws NullPointerException.
     */
    public static ArrayObject newArrayObject(final Collection col) throws MarshallingException {
        final StringObject[] elems = new StringObject[col.size()];
        int i = 0;
        for (final Iterator iterator = col.iterator(); iterator.hasNext();) {
            final Object obj = iterator.next();
            StringObject elem = newStringObject(obj.toString());
            elems[i++] = elem;
        }
        return ObjectFactoryMap.getInstance().newArrayObjectFactory().newArrayObject(StringObject.class, 1, elems);
    }

    /**
     * Converts each element to its toString text. A null element throws NullPointerException, and
     * an empty array gives an empty list.
     */
    public static List toStringList(final ArrayObject ao) {
        final Object[] elems = ao.getElements();
        final List list = new ArrayList();
        for (int i = 0; i < elems.length; i++) {
            final Object elem = elems[i];
            list.add(elem.toString());
        }
        return list;
    }

    /**
     * Array form of toStringList, with the same order and the same null behaviour.
     */
    public static String[] toStrings(final ArrayObject ao) {
        final Object[] elems = ao.getElements();
        final String[] strings = new String[elems.length];
        for (int i = 0; i < elems.length; i++) {
            final Object elem = elems[i];
            strings[i] = elem.toString();
        }
        return strings;
    }

    /**
     * Creates new instance of data object based on array of objects.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param elements elements to start with.
     *
     * @return data object representing set of provided objects.
     */
    public static DataObject newDataObject(final Object[] elements) {
        return ObjectFactoryMap.getInstance().newDataObjectFactory().newDataObject(elements);
    }

    /**
     * Creates new instance of data object and adds first element.
     * This method uses ObjectFactoryMap instance in order to create and access factories.
     *
     * @param element object that becomes the first element of the data object.
     *
     * @return data object representing set of provided objects.
     */
    public static DataObject newDataObject(final Object element) {
        return ObjectFactoryMap.getInstance().newDataObjectFactory().newDataObject(element);
    }

    public static DataObject newDataObject(final String s) {
        return ObjectFactoryMap.getInstance().newDataObjectFactory().newDataObject(s);
    }

    /**
     * Packs the properties into a data object of string values, each annotated with its key. A
     * null argument gives an empty data object. transformToProperties reverses this.
     */
    public static DataObject newDataObject(java.util.Properties props) {
        if (props == null) {
            props = new java.util.Properties();
        }

        final Iterator iter = props.entrySet().iterator();
        // LinkedHashSet keeps the iteration order. Whether two equal values with different keys
        // are both kept depends on how the annotated objects define equality.
        final Set propSet = new LinkedHashSet();

        while (iter.hasNext()) {
            final Map.Entry entry = (Map.Entry) iter.next();

            // The casts assume every key and value is a String. Non-string entries put directly
            // into the Properties throw ClassCastException.
            StringObject key = newStringObject((String) entry.getKey());
            StringObject val = newStringObject((String) entry.getValue());
            val = (StringObject) AnnotatedObjectFactory.annotate(val, key);
            propSet.add(val);
        }

        final Object[] elems = propSet.toArray(new Object[propSet.size()]);
        return MarshallingUtils.newDataObject(elems);
    }

    /**
     * Reverse of newDataObject(Properties). Every element must carry a non-null annotation, whose
     * text becomes the key. Duplicate keys keep the last value.
     */
    public static java.util.Properties transformToProperties(final DataObject dobj)
        throws MarshallingException {
        final Object[] elements = dobj.getData();
        final java.util.Properties props = new java.util.Properties();

        for (int i = 0; i < elements.length; i++) {
            final Object element = elements[i];
            // The value text is read before the annotation check, so a null element throws
            // NullPointerException rather than MarshallingException.
            final String val = element.toString();

            if (!(element instanceof Annotated)) {
                throw new MarshallingException("Element in the data object must be annotated");
            }

            final Object annot = ((Annotated) element).getAnnotation();

            if (annot == null) {
                throw new MarshallingException("Element in the data object must be annotated");
            }

            final String key = annot.toString();
            props.setProperty(key, val);
        }

        return props;
    }

    /**
     * Create empty data object.
     *
     * @see DataObject
     */
    public static DataObject newDataObject() {
        return ObjectFactoryMap.getInstance().newDataObjectFactory().newDataObject();
    }

    /**
     * Creates new instance of document object based on RepositoryDocument instance.
     *
     * @param doc repository document instance.
     *
     * @return new instance of DocumentObject that represents considered document.
     */
    public static DocumentObject newDocumentObject(final RepositoryDocument doc) {
        return ObjectFactoryMap.getInstance().newDocumentObjectFactory().newDocumentObject(doc);
    }

    /**
     * Creates new instance of document object based on it's path.
     *
     * @param path path of the document.
     *
     * @return new instance of DocumentObject that represents considered document.
     */
    public static DocumentObject newDocumentObject(final String path) throws MarshallingException {
        return ObjectFactoryMap.getInstance().newDocumentObjectFactory().newDocumentObject(path);
    }

    /**
     * Creates new instance of document object without any representation.
     *
     * @return new instance of DocumentObject .
     */
    public static DocumentObject newDocumentObject() {
        return ObjectFactoryMap.getInstance().newDocumentObjectFactory().newDocumentObject();
    }

    /**
     * Creates new instance of document object based on document link.
     *
     * @param link document link.
     *
     * @return new instance of DocumentObject that represents considered document.
     */
    public static DocumentObject newDocumentObject(final DocumentLink link) {
        return ObjectFactoryMap.getInstance().newDocumentObjectFactory().newDocumentObject(link);
    }

    /**
     * Creates new instance of folder object based on RepositoryFolder instance.
     *
     * @param folder repository folder instance.
     *
     * @return new instance of FolderObject that represents considered folder.
     */
    public static FolderObject newFolderObject(final RepositoryFolder folder) {
        return ObjectFactoryMap.getInstance().newFolderObjectFactory().newFolderObject(folder);
    }

    /**
     * Creates new instance of ID object based on target object.
     *
     * @param object target object for which ID should be created.
     *
     * @return new instance of IdObject that represents ID of provided
     *         object instance.
     */
    public static IdObject newIdObject(final Object object) {
        return ObjectFactoryMap.getInstance().newIdObjectFactory().newIdObject(object);
    }

    /**
     * Creates new instance of ID object for provided calculated value.
     *
     * @param id id of the object.
     *
     * @return new instance of IdObject that represents ID of provided
     *         object instance.
     */
    public static IdObject newIdObject(final int id) {
        return ObjectFactoryMap.getInstance().newIdObjectFactory().newIdObject(id);
    }

    /**
     * Creates new instance of ThrowableObject based on exception instance.
     *
     * @param t exception instance for which marshalled wrapper
     *          is is being created.
     *
     * @return new instance of ThrowableObject that packages exception
     *         into marshalled form.
     * @see ThrowableObject
     */
    public static ThrowableObject newThrowableObject(final Throwable t) {
        return ObjectFactoryMap.getInstance().newThrowableObjectFactory().newThrowableObject(t);
    }

    /**
     * Creates new instance of ThrowableObject based on exception message
     * and report text.
     *
     * @param message message of the exception.
     * @param report  text of the report that corresponds to
     *                the exception.
     *
     * @return new instance of ThrowableObject that packages exception
     *         into marshalled form.
     * @see ThrowableObject
     */
    public static ThrowableObject newThrowableObject(final String message, final String report) {
        return ObjectFactoryMap.getInstance().newThrowableObjectFactory().newThrowableObject(message,
                report);
    }

    /**
     * Creates new instance of ByteArray object based on original array of bytes.
     *
     * @param array array of bytes to wrap.
     *
     * @return new instance of ByteArrayObject.
     * @see ByteArrayObject
     */
    public static ByteArrayObject newByteArrayObject(final byte[] array) {
        return ObjectFactoryMap.getInstance().newByteArrayObjectFactory().newByteArrayObject(array);
    }

    /**
     * Creates new instance of SerializableObject based on java serializable
     * object instance. Provide only objects that have no references to other
     * marshalled objects, since connection with all these objects will be lost.
     *
     * @param object java serializable instance.
     *
     * @return new instance of SerializableObject.
     */
    public static SerializableObject newSerializableObject(final Serializable object) {
        return ObjectFactoryMap.getInstance().newSerializableObjectFactory().newSerializableObject(object);
    }

    /**
     * Returns text representation of the object. Returned value depends
     * on the class of object.
     * <ul>
     * <li>
     * <p>For <code>null</code> an empty string is returned.</li>
     * <li>
     * <p>For marshalled objects their render method is called.</li>
     * <li>
     * <p>For not marshalled objects their toString() is used.</li>
     * </ul>
     *
     * @param object object to render to textual image. For advanced text, use
     *               marshalled objects only.
     *
     * @return textual representation of the object data as a string.
     */
    public static String render(final Object object) {
        // Null renders as an empty string, never as null.
        if (object == null) {
            return "";
        }

        if (!(object instanceof Marshalled)) {
            return object.toString();
        }

        final StringWriter sw = new StringWriter();

        try {
            ((Marshalled)object).render(sw);
            return sw.toString();
        } catch (IOException e) {
            Log.err(e);
            // Only the message is kept in the rethrown exception; the cause is logged just above.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Collapses an argument array into a single value. Null or empty gives null, one element gives
     * that element itself, and two or more are wrapped in a data object. Because of this, a single
     * argument that is itself a DataObject cannot be told apart from several arguments once it
     * passes through convertArgumentsToArray.
     */
    public static Object convertArgumentsFromArray(final Object[] pars) {
        if (pars == null) {
            return null;
        }

        if (pars.length == 0) {
            return null;
        }

        if (pars.length == 1) {
            return pars[0];
        }

        return newDataObject(pars);
    }

    /**
     * Reverse of convertArgumentsFromArray. Null gives an empty array, an array is returned as it
     * is, a data object gives its data, and anything else is wrapped in a one-element array.
     */
    public static Object[] convertArgumentsToArray(Object params) {
        if (params == null) {
            return new Object[0];
        }

        if (params.getClass().isArray()) {
            // The cast fails with ClassCastException for primitive arrays such as int[].
            return (Object[]) params;
        }

        if (params instanceof DataObject) {
            return ((DataObject) params).getData();
        }

        return new Object[] { params };
    }
}
