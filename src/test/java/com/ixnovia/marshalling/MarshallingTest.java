/*
 * Round-trips marshalled objects through in-memory byte streams and checks what the unmarshaller
 * accepts and what it refuses. Each test writes with MarshallingUtils into a ByteArrayOutputStream
 * and reads the bytes back through a fresh UnmarshallFactory instance, so no state passes between
 * tests. The cases are a data object that nests a string, an integer and an array, several
 * documents read in sequence from one stream, serialized payloads judged by their class's module,
 * objects that hold no instance, and input that is not well-formed XML.
 */
package com.ixnovia.marshalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.FolderObjectImpl;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Objects to XML and back. */
public class MarshallingTest {

    @Test
    public void dataObjectRoundTrip() throws Exception {
        ArrayObject array = MarshallingUtils.newArrayObject(StringObject.class, 1, new Object[] {
                MarshallingUtils.newStringObject("a"), MarshallingUtils.newStringObject("b")});
        DataObject data = MarshallingUtils.newDataObject(new Object[] {
                MarshallingUtils.newStringObject("text"), MarshallingUtils.newIntegerObject(42), array});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MarshallingUtils.marshallToStream(data, out, "UTF-8");
        // The cast holds because the root that was written is a DataObject, and the bytes are read
        // with the same charset they were written with.
        DataObject back = (DataObject) UnmarshallFactory.newInstance()
                .unmarshall(new ByteArrayInputStream(out.toByteArray()), "UTF-8");

        // The values come back in the order given to newDataObject: index 0 is the string, 1 the
        // integer and 2 the array.
        Object[] values = back.getData();
        assertEquals("text", values[0].toString());
        assertEquals(Integer.valueOf(42), ((IntegerObject) values[1]).getInteger());
        // The arrays are compared through toStringList, so the test checks element texts in order
        // rather than object identity.
        assertEquals(MarshallingUtils.toStringList(array), MarshallingUtils.toStringList((ArrayObject) values[2]));
    }

    @Test
    public void objectsReadOneByOneAfterLineBreaks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading newline and the newline between the two documents check that whitespace
        // around a document is skipped, and unmarshallObjects is told to read exactly 2 objects.
        out.write('\n');
        MarshallingUtils.marshallToStream(MarshallingUtils.newStringObject("first"), out, "UTF-8");
        out.write('\n');
        MarshallingUtils.marshallToStream(MarshallingUtils.newIntegerObject(2), out, "UTF-8");
        Object[] objects = UnmarshallFactory.newInstance().unmarshallObjects(new ByteArrayInputStream(out.toByteArray()), 2);
        assertEquals("first", objects[0].toString());
        assertEquals(Integer.valueOf(2), ((IntegerObject) objects[1]).getInteger());
    }

    /** A serialized payload may hold the JDK's base classes and the product's own, nothing else. */
    @Test
    public void serializedPayloadsOfOtherModulesAreRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MarshallingUtils.marshallToStream(MarshallingUtils.newSerializableObject(new java.util.Date(5)), out, "UTF-8");
        // Date belongs to the JDK's base module, so it is allowed and comes back equal, with
        // millisecond value 5.
        assertEquals(new java.util.Date(5), UnmarshallFactory.newInstance().unmarshall(new ByteArrayInputStream(out.toByteArray()), "UTF-8"));
        // The reset empties the buffer, so the second payload is read on its own.
        out.reset();
        // Point belongs to the java.desktop module, which is outside the allowed set, so reading
        // it must raise MarshallingException.
        MarshallingUtils.marshallToStream(MarshallingUtils.newSerializableObject(new java.awt.Point(1, 2)), out, "UTF-8");
        try {
            UnmarshallFactory.newInstance().unmarshall(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
            fail("a java.desktop class was deserialized");
        } catch (MarshallingException expected) {
        }
    }

    /** A wrapper of a class alone marshals, and a folder object with no folder has no children. */
    @Test
    public void objectsWithoutAnInstance() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The wrapper holds only a Class, and its marshalled text carries that Class's toString
        // form.
        MarshallingUtils.marshallToStream(new JavaClassWrapperImpl(String.class), out, "UTF-8");
        assertTrue(out.toString("UTF-8").contains("class java.lang.String"));
        FolderObjectImpl folder = new FolderObjectImpl();
        folder.setAcceptChildDocument(true);
        // With a null folder, acceptChildren returns its second argument unchanged.
        assertEquals("data", folder.acceptChildren(null, "data"));
    }

    @Test
    public void malformedXmlIsRefused() {
        try {
            // The input ends inside an attribute value, and the overload without a charset must
            // report this as MarshallingException.
            UnmarshallFactory.newInstance().unmarshall(new ByteArrayInputStream("<object class=".getBytes()));
            fail("malformed XML was accepted");
        } catch (MarshallingException expected) {
        }
    }
}
