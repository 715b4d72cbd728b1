/*
 * Tests three utilities. The first is XMLProperties over an in-memory IOManager. The second is
 * Trauma's diagnosis, which hands a context along a chain of causes. The third is CallStack, which
 * keeps a separate stack for each thread. The XML tests write scalars, arrays and property sets
 * and read them back through a second XMLProperties on the same IOManager; they also check that
 * malformed text fails both reading and writing and is left unchanged. The diagnosis test chains a
 * SAXException under InvalidStructure under CannotBrowse, and checks which Diag callbacks run for
 * each starting point and flag. The stack test fills a stack on the test thread, checks that
 * another thread sees its own empty stack, then unwinds the first one, null entry included.
 */
package com.ixnovia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.util.thread.CallStack;
import com.ixnovia.util.trauma.Trauma;
import com.ixnovia.util.xml.xmlprop.IOManager;
import com.ixnovia.util.xml.xmlprop.XMLProperties;
import com.ixnovia.util.xml.xmlprop.XMLPropertiesDriver;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.SAXException;

/** The util rules the jobs rest on: XML properties, trauma diagnosis, per-thread call stacks. */
public class UtilRulesTest {

    /** A document held as a string; a written text counts only once its writer is closed. */
    static class StringIOManager implements IOManager {
        /**
         * Starts empty; malformedDocument assigns it directly to put text in front of the parser.
         */
        String text = "";

        public Reader openReader() {
            return new StringReader(text);
        }

        public Writer openWriter() {
            // text is replaced only when the writer is closed, so a write that is never closed
            // leaves the old document in place.
            return new StringWriter() {
                public void close() {
                    text = toString();
                }
            };
        }
    }

    @Test
    public void xmlPropertiesWriteThenRead() throws Exception {
        StringIOManager io = new StringIOManager();
        XMLProperties props = new XMLProperties(io);
        // The value holds markup characters, an ampersand, quotes, a newline and a tab, so reading
        // it back checks that each one survives escaping.
        String odd = "a<b> & \"c\"\n\td";
        props.setValue("scalar", odd);
        props.setArray("array", new String[] {"x", "y", "z"});
        Properties set = new Properties();
        set.setProperty("k1", "v1");
        set.setProperty("k 2", "v<2>");
        props.setProperties("set", set);
        props.setValue("gone", "soon");
        // Setting null removes the property: "gone" reads back as null, and only scalar, array and
        // set remain, the three counted below.
        props.setValue("gone", null);

        // A second instance on the same IOManager sees only what the first wrote through closed
        // writers.
        XMLProperties back = new XMLProperties(io);
        assertEquals(odd, back.getValue("scalar"));
        assertArrayEquals(new String[] {"x", "y", "z"}, back.getArray("array"));
        assertEquals(set, back.getProperties("set"));
        assertNull(back.getValue("gone"));
        assertNull(back.getArray("missing"));
        assertEquals(3, back.getAllProperties().size());
        try {
            // getValue on a property with several values throws MoreValuesInProperty rather than
            // returning one of them.
            back.getValue("array");
            fail("an array was read as one value");
        } catch (XMLProperties.MoreValuesInProperty expected) {
        }
        back.clear();
        assertTrue(back.getAllProperties().isEmpty());
    }

    @Test
    public void malformedDocument() throws Exception {
        StringIOManager io = new StringIOManager();
        XMLProperties props = new XMLProperties(io);
        // The first text is unterminated; the second is complete XML but of another shape. Both
        // must fail.
        String[] bad = {"<properties><property name=\"p\">", "<properties><entry/></properties>"};
        for (int i = 0; i < bad.length; i++) {
            io.text = bad[i];
            try {
                props.getValue("p");
                fail("read " + bad[i]);
            } catch (XMLProperties.CannotBrowse e) {
                // A read failure is wrapped twice: CannotBrowse, then the driver's
                // InvalidStructure, then the SAXException.
                assertTrue(e.getCause() instanceof XMLPropertiesDriver.InvalidStructure);
                assertTrue(e.getCause().getCause() instanceof SAXException);
            }
            try {
                // setValue over the same text fails as well, as XMLProperties.InvalidStructure
                // over the driver's exception.
                props.setValue("p", "v");
                fail("wrote over " + bad[i]);
            } catch (XMLProperties.InvalidStructure e) {
                assertTrue(e.getCause() instanceof XMLPropertiesDriver.InvalidStructure);
            }
            // The failed write leaves the stored text exactly as it was.
            assertEquals(bad[i], io.text);
        }
    }

    /** Each diag step appends its name to the context it is given. */
    static class Chain implements XMLProperties.CannotBrowse.Diag, XMLPropertiesDriver.InvalidStructure.Diag {
        /**
         * Each callback returns the context with its own step appended, and that result is the
         * context handed to the next cause.
         */
        public Object cannotBrowse(XMLProperties.CannotBrowse trauma, Object ctx, Throwable cause) {
            return ctx + ">browse";
        }

        public Object invalidStructure(XMLPropertiesDriver.InvalidStructure trauma, Object ctx, SAXException cause) {
            return ctx + ">structure(" + cause.getMessage() + ")";
        }
    }

    @Test
    public void traumaDiagPassesTheContextAlongTheCauses() {
        XMLPropertiesDriver.InvalidStructure root = new XMLPropertiesDriver.InvalidStructure(new SAXException("bad"));
        XMLProperties.CannotBrowse browse = new XMLProperties.CannotBrowse(root);
        // Runtime is an inner class of the trauma, so it is created through the instance and has
        // that instance as its cause.
        RuntimeException runtime = browse.new Runtime();

        assertSame(browse, runtime.getCause());
        // With true the causes are followed: browse appends ">browse", then InvalidStructure
        // appends ">structure(bad)", giving "ctx>browse>structure(bad)".
        assertEquals("ctx>browse>structure(bad)", Trauma.diag(runtime, new Chain(), "ctx", true));
        // With false only the trauma itself is diagnosed, so the SAX cause is never reached and
        // the result is "ctx>browse".
        assertEquals("ctx>browse", Trauma.diag(browse, new Chain(), "ctx", false));
        // With a plain exception on top and a handler that implements no Diag interface, the
        // context comes back unchanged.
        assertEquals("ctx", Trauma.diag(new IllegalStateException(browse), new Object(), "ctx", true));

        // the base class's diag reaches the concrete one, with the handler of the whole family
        XMLProperties.TraumaBase.Diag all = (XMLProperties.TraumaBase.Diag) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {XMLProperties.TraumaBase.Diag.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Returns the context, args[1], followed by the name of the callback
                        // invoked, so the assertions show which concrete method diag picked.
                        return args[1] + ">" + m.getName();
                    }
                });
        XMLProperties.TraumaBase base = browse;
        // diag on the base type dispatches on the concrete class: cannotBrowse here,
        // moreValuesInProperty below.
        assertEquals("ctx>cannotBrowse", base.diag(all, "ctx"));
        base = new XMLProperties.MoreValuesInProperty("p");
        assertEquals("ctx>moreValuesInProperty", base.diag(all, "ctx"));
    }

    @Test
    public void callStackIsKeptPerThread() throws Exception {
        final CallStack stack = CallStack.newInstance();
        stack.enter("a");
        // null is a legal entry: it is pushed, found by contains, and popped like any other.
        stack.enter(null);
        stack.enter("b");
        final Object[] seen = new Object[4];
        // The other thread starts with its own empty stack, and what it pushes and pops never
        // touches the test thread's entries.
        Thread other = new Thread() {
            public void run() {
                seen[0] = Boolean.valueOf(stack.isEmpty());
                stack.enter("x");
                seen[1] = stack.getTop();
                seen[2] = Boolean.valueOf(stack.contains("a"));
                seen[3] = stack.leave();
            }
        };
        other.start();
        // join makes the other thread's writes to seen visible here before they are checked.
        other.join();
        assertEquals(Boolean.TRUE, seen[0]);
        assertEquals("x", seen[1]);
        assertEquals(Boolean.FALSE, seen[2]);
        assertEquals("x", seen[3]);

        assertFalse(stack.contains("x"));
        assertTrue(stack.contains(null));
        assertEquals("b", stack.leave());
        // Once "b" leaves, the top is the null entry, so getTop returns null while the stack is
        // still not empty.
        assertNull(stack.getTop());
        assertNull(stack.leave());
        assertEquals("a", stack.leave());
        assertTrue(stack.isEmpty());
        try {
            // leave on an empty stack throws NoSuchElementException instead of returning null,
            // which tells it apart from popping a null entry.
            stack.leave();
            fail("left an empty stack");
        } catch (NoSuchElementException expected) {
        }
    }
}
