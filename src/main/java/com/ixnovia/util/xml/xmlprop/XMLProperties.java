package com.ixnovia.util.xml.xmlprop;

import com.ixnovia.util.trauma.RuntimeTrauma;
import com.ixnovia.util.trauma.Trauma;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Named properties kept as one XML document (format: XMLPropertiesDriver) behind an IOManager.
 * A property is a scalar, an array or a Properties set; all three are stored as key/value
 * entries, so a scalar is a single entry (key "" or "0"). Nothing is cached: every getter reads
 * the whole document, and every setter reads it, changes one property and writes it back whole.
 */
public class XMLProperties {

    private final IOManager ioManager;

    public XMLProperties(IOManager ioManager) {
        this.ioManager = ioManager;
    }

    /**
     * Replaces the document with one that holds no properties.
     */
    public void clear() throws CannotOpenWriter, CannotWrite, CannotCloseWriter {
        // Writes an empty properties element. Reading it gives no properties, as an empty document
        // would.
        store(new LinkedHashMap());
    }

    /**
     * Returns the single value of the property, or null when the property is absent or empty.
     */
    public String getValue(String name) throws MoreValuesInProperty, CannotBrowse {
        Map values = (Map) browse().get(name);
        // A property with no entries reads as null, the same as an absent one.
        if (values == null || values.isEmpty())
            return null;
        // Any second entry throws, whatever the keys. A one-element array or a one-entry
        // Properties set returns its single value.
        if (values.size() > 1)
            throw new MoreValuesInProperty(name);
        // The key is ignored; only the value of the one entry is returned.
        return (String) values.values().iterator().next();
    }

    /**
     * Returns the values of the property in document order, or null when it is absent.
     */
    public String[] getArray(String name) throws CannotBrowse {
        Map values = (Map) browse().get(name);
        if (values == null)
            return null;
        // Keys are dropped and order is kept: "0".."n-1" for a stored array, sorted keys for a
        // stored Properties set. A present property with no entries gives an empty array, not
        // null.
        return (String[]) values.values().toArray(new String[values.size()]);
    }

    /**
     * Returns the entries of the property, or null when it is absent.
     */
    public Properties getProperties(String name) throws CannotBrowse {
        Map values = (Map) browse().get(name);
        if (values == null)
            return null;
        Properties p = new Properties();
        // Properties is a hash table, so the document order of the entries is lost here.
        p.putAll(values);
        return p;
    }

    /**
     * Returns every property name, in document order, mapped to its entries as Properties.
     */
    public Map getAllProperties() throws CannotBrowse {
        // browse() returns a new map on every call, so replacing its values below affects nothing
        // else.
        Map all = browse();
        for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Properties p = new Properties();
            p.putAll((Map) e.getValue());
            // Replacing an entry's value is not a structural change, so iterating continues.
            e.setValue(p);
        }
        return all;
    }

    /**
     * Stores a scalar under the key "". A null value removes the property.
     */
    public void setValue(String name, String value)
        throws CannotOpenReader, InvalidStructure, CannotRead, CannotOpenWriter, CannotWrite, CannotCloseWriter {
        // Only null removes the property; an empty string is stored as a value.
        Map values = null;
        if (value != null) {
            values = new LinkedHashMap();
            values.put("", value);
        }
        set(name, values);
    }

    /**
     * Stores the array under the keys "0".."n-1". A null array removes the property.
     */
    public void setArray(String name, String[] array)
        throws CannotOpenReader, InvalidStructure, CannotRead, CannotOpenWriter, CannotWrite, CannotCloseWriter {
        Map values = null;
        if (array != null) {
            values = new LinkedHashMap();
            // Keys are decimal indexes, e.g. {"x","y"} becomes "0"->"x", "1"->"y". An empty array
            // stores a property with no entries.
            for (int i = 0; i < array.length; i++)
                values.put(String.valueOf(i), array[i]);
        }
        set(name, values);
    }

    /**
     * Stores the entries sorted by key, replacing the old ones. A null set removes the property.
     */
    public void setProperties(String name, Properties props)
        throws CannotOpenReader, InvalidStructure, CannotRead, CannotOpenWriter, CannotWrite, CannotCloseWriter {
        set(name, props == null ? null : new TreeMap(props));
    }

    /**
     * Reads the whole document, changes one property and writes it all back. A new name goes last;
     * a replaced name keeps its place, since LinkedHashMap.put keeps the position of an existing
     * key.
     */
    private void set(String name, Map values)
        throws CannotOpenReader, InvalidStructure, CannotRead, CannotOpenWriter, CannotWrite, CannotCloseWriter {
        Map all;
        try {
            // Unlike the getters, a setter reports each read failure with its own type.
            all = read();
        } catch (InputManager.IMTrauma e) {
            throw new CannotOpenReader(e);
        } catch (IOException e) {
            throw new CannotRead(e);
        } catch (XMLPropertiesDriver.InvalidStructure e) {
            throw new InvalidStructure(e);
        }
        // Removing an absent name still rewrites the whole document.
        if (values == null)
            all.remove(name);
        else
            all.put(name, values);
        store(all);
    }

    /**
     * Reads for the getters, which report every read failure as CannotBrowse.
     */
    private Map browse() throws CannotBrowse {
        try {
            return read();
        } catch (InputManager.IMTrauma e) {
            throw new CannotBrowse(e);
        } catch (IOException e) {
            throw new CannotBrowse(e);
        } catch (XMLPropertiesDriver.InvalidStructure e) {
            throw new CannotBrowse(e);
        }
    }

    /**
     * The reader is closed also when parsing fails.
     */
    private Map read() throws InputManager.IMTrauma, IOException, XMLPropertiesDriver.InvalidStructure {
        Reader r = ioManager.openReader();
        try {
            return XMLPropertiesDriver.read(r);
        } finally {
            r.close();
        }
    }

    /**
     * Writes the whole document. The writer is closed in every case, since closing may be what
     * commits the text.
     */
    private void store(Map all) throws CannotOpenWriter, CannotWrite, CannotCloseWriter {
        Writer w;
        try {
            w = ioManager.openWriter();
        } catch (OutputManager.OMTrauma e) {
            throw new CannotOpenWriter(e);
        }
        try {
            // On a write failure the writer is closed before CannotWrite is thrown, and a close
            // failure is dropped.
            XMLPropertiesDriver.write(all, w);
        } catch (IOException e) {
            try {
                w.close();
            } catch (IOException e2) {
                // the write failure is the one reported
            }
            throw new CannotWrite(e);
        }
        try {
            // A close failure is reported on its own, since the text was fully written and only
            // the close did not succeed.
            w.close();
        } catch (IOException e) {
            throw new CannotCloseWriter(e);
        }
    }

    /**
     * Common base of the failures of XMLProperties. diag dispatches to the Diag method of the
     * concrete subclass.
     */
    public static abstract class TraumaBase extends Exception {

        protected TraumaBase(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Joins every subclass Diag, so one implementation can handle any XMLProperties failure.
         */
        public interface Diag extends
            CannotBrowse.Diag,
            MoreValuesInProperty.Diag,
            CannotOpenReader.Diag,
            InvalidStructure.Diag,
            CannotRead.Diag,
            CannotOpenWriter.Diag,
            CannotWrite.Diag,
            CannotCloseWriter.Diag {
        }

        public Object diag(Diag diag, Object ctx) {
            return Trauma.diagClass(this, Diag.class, diag, ctx);
        }

        /**
         * Unchecked carrier for a TraumaBase. trauma is the enclosing instance.
         */
        public final class Runtime extends RuntimeTrauma {
            public final TraumaBase trauma = TraumaBase.this;
        }
    }

    /**
     * A getter could not read the document. The cause is the IMTrauma, the IOException or the
     * XMLPropertiesDriver.InvalidStructure.
     */
    public static class CannotBrowse extends TraumaBase {

        public interface Diag {
            Object cannotBrowse(CannotBrowse trauma, Object ctx, Throwable cause);
        }

        public CannotBrowse(Throwable cause) {
            super("Cannot browse XML properties", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotBrowse(this, ctx, getCause());
        }
    }

    /**
     * getValue was asked for a property that holds more than one value.
     */
    public static class MoreValuesInProperty extends TraumaBase {
        private final String property;

        public interface Diag {
            Object moreValuesInProperty(MoreValuesInProperty trauma, Object ctx, String property);
        }

        public MoreValuesInProperty(String property) {
            // No cause: the document was read, but the property held several values.
            super("More values in property " + property, null);
            this.property = property;
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.moreValuesInProperty(this, ctx, property);
        }
    }

    /**
     * A setter could not get a reader. The cause is the IMTrauma from openReader.
     */
    public static class CannotOpenReader extends TraumaBase {

        public interface Diag {
            Object cannotOpenReader(CannotOpenReader trauma, Object ctx, InputManager.IMTrauma cause);
        }

        public CannotOpenReader(InputManager.IMTrauma cause) {
            super("Cannot open reader", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotOpenReader(this, ctx, (InputManager.IMTrauma) getCause());
        }
    }

    /**
     * A setter found a document that is not a valid XMLProperties document.
     */
    public static class InvalidStructure extends TraumaBase {

        public interface Diag {
            Object invalidStructure(InvalidStructure trauma, Object ctx, XMLPropertiesDriver.InvalidStructure cause);
        }

        public InvalidStructure(XMLPropertiesDriver.InvalidStructure cause) {
            super("Invalid structure of XML properties", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.invalidStructure(this, ctx, (XMLPropertiesDriver.InvalidStructure) getCause());
        }
    }

    /**
     * A setter read or closed the reader and got an IOException.
     */
    public static class CannotRead extends TraumaBase {

        public interface Diag {
            Object cannotRead(CannotRead trauma, Object ctx, IOException cause);
        }

        public CannotRead(IOException cause) {
            super("Cannot read XML properties", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotRead(this, ctx, (IOException) getCause());
        }
    }

    /**
     * openWriter failed, so nothing was written. The cause is the OMTrauma.
     */
    public static class CannotOpenWriter extends TraumaBase {

        public interface Diag {
            Object cannotOpenWriter(CannotOpenWriter trauma, Object ctx, OutputManager.OMTrauma cause);
        }

        public CannotOpenWriter(OutputManager.OMTrauma cause) {
            super("Cannot open writer", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotOpenWriter(this, ctx, (OutputManager.OMTrauma) getCause());
        }
    }

    /**
     * Writing failed. The writer was closed before this is thrown.
     */
    public static class CannotWrite extends TraumaBase {

        public interface Diag {
            Object cannotWrite(CannotWrite trauma, Object ctx, IOException cause);
        }

        public CannotWrite(IOException cause) {
            super("Cannot write XML properties", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotWrite(this, ctx, (IOException) getCause());
        }
    }

    /**
     * All the text was written but closing failed. Whether the document was replaced depends on
     * the OutputManager.
     */
    public static class CannotCloseWriter extends TraumaBase {

        public interface Diag {
            Object cannotCloseWriter(CannotCloseWriter trauma, Object ctx, IOException cause);
        }

        public CannotCloseWriter(IOException cause) {
            super("Cannot close writer", cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.cannotCloseWriter(this, ctx, (IOException) getCause());
        }
    }
}
