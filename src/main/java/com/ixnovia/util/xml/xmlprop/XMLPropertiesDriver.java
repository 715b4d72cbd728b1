package com.ixnovia.util.xml.xmlprop;

import com.ixnovia.util.trauma.RuntimeTrauma;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parser and writer of the XML form of XMLProperties. The document looks like
 * <pre>
 * &lt;properties&gt;
 *   &lt;property name="x"&gt;&lt;value key=""&gt;v&lt;/value&gt;&lt;/property&gt;
 * &lt;/properties&gt;
 * </pre>
 * In memory it is a map of property names to maps of keys to values, both in document order. A
 * scalar has one value under the key "", an array has the keys "0".."n-1" and a Properties set
 * keeps its own keys. An empty or blank document has no properties.
 */
public class XMLPropertiesDriver {

    /**
     * Read and write share these names. Changing one changes the format, and older documents then
     * fail to parse.
     */
    private static final String PROPERTIES = "properties";
    private static final String PROPERTY = "property";
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String KEY = "key";

    /**
     * Reads the whole document. The reader is not closed here.
     */
    public static Map read(Reader reader) throws IOException, InvalidStructure {
        // The whole text is buffered so that an empty or blank document can be recognized first.
        // The parser rejects a document that has no root element.
        StringWriter text = new StringWriter();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) != -1;)
            text.write(buf, 0, n);
        if (text.toString().trim().length() == 0)
            return new LinkedHashMap();

        Handler handler = new Handler();
        try {
            // The JDK parser is asked for by name: crimson, also on the classpath, would
            // otherwise be picked up through the JAXP services lookup.
            SAXParserFactory.newDefaultInstance().newSAXParser().parse(new InputSource(new StringReader(text.toString())), handler);
        } catch (ParserConfigurationException e) {
            // A default factory with no features set is not expected to fail configuration, so
            // this is unchecked.
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            throw new InvalidStructure(e);
        }
        // A repeated property name keeps its first position and holds the values of its last
        // element. A repeated key keeps the last value.
        return handler.props;
    }

    /**
     * Writes the whole document. The writer is flushed but not closed here.
     */
    public static void write(Map props, Writer w) throws IOException {
        // No encoding is declared. The text goes to a Writer and is read back from a Reader, so
        // characters never pass through bytes here.
        w.write("<?xml version=\"1.0\"?>\n<" + PROPERTIES + ">\n");
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry prop = (Map.Entry) it.next();
            w.write("  <" + PROPERTY + " " + NAME + "=\"" + escape((String) prop.getKey(), true) + "\">\n");
            for (Iterator it2 = ((Map) prop.getValue()).entrySet().iterator(); it2.hasNext();) {
                Map.Entry value = (Map.Entry) it2.next();
                w.write("    <" + VALUE + " " + KEY + "=\"" + escape((String) value.getKey(), true) + "\">"
                        + escape((String) value.getValue(), false) + "</" + VALUE + ">\n");
            }
            w.write("  </" + PROPERTY + ">\n");
        }
        w.write("</" + PROPERTIES + ">\n");
        w.flush();
    }

    /**
     * Escapes markup characters, and the white space that the parser would otherwise normalize.
     */
    private static String escape(String s, boolean attribute) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Only attribute values are delimited by double quotes, so in element text a quote
                // stays literal.
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                // Parsers turn a literal CR into LF, so a CR is always escaped. For example,
                // "a\r\nb" is written as "a&#13;\nb" and read back unchanged.
                case '\r': sb.append("&#13;"); break;
                // Attribute normalization turns LF and tab into spaces, so these two are escaped
                // only in attributes.
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the property map; any element out of place makes the document invalid.
     */
    private static class Handler extends DefaultHandler {
        final Map props = new LinkedHashMap();
        private Map current;
        private String key;
        private StringBuffer text;
        private int depth;

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            depth++;
            // properties is allowed only as the root, property only at depth 2 with a name, and
            // value only at depth 3 with a key. Anything inside a value is depth 4 and rejected.
            if (depth == 1 && PROPERTIES.equals(qName))
                return;
            if (depth == 2 && PROPERTY.equals(qName) && atts.getValue(NAME) != null) {
                current = new LinkedHashMap();
                // A repeated name replaces the earlier entry's values.
                props.put(atts.getValue(NAME), current);
                return;
            }
            if (depth == 3 && VALUE.equals(qName) && atts.getValue(KEY) != null) {
                key = atts.getValue(KEY);
                text = new StringBuffer();
                return;
            }
            throw new SAXException("Unexpected element <" + qName + "> at depth " + depth);
        }

        public void endElement(String uri, String localName, String qName) {
            if (depth == 3) {
                // Only value elements end at depth 3. An empty value element stores "".
                current.put(key, text.toString());
                text = null;
            }
            depth--;
        }

        public void characters(char[] ch, int start, int length) {
            // Text can arrive in several chunks, so it is appended. Indentation outside value
            // elements is ignored because text is null there.
            if (text != null)
                text.append(ch, start, length);
        }
    }

    /**
     * The document is not well-formed XML or does not have the structure above.
     */
    public static class InvalidStructure extends Exception {

        public interface Diag {
            Object invalidStructure(InvalidStructure trauma, Object ctx, SAXException cause);
        }

        public InvalidStructure(SAXException cause) {
            // The SAX message is kept, so the location of the error stays in the message.
            super(cause.getMessage(), cause);
        }

        public Object diag(Diag diag, Object ctx) {
            return diag.invalidStructure(this, ctx, (SAXException) getCause());
        }

        public final class Runtime extends RuntimeTrauma {
            public InvalidStructure trauma = InvalidStructure.this;
        }
    }
}
