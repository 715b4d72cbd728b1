/*
 * DOM builder that ignores character data arriving before the first element starts, such as text
 * ahead of the root element, and otherwise builds the tree as DOMHandler does.
 */
package com.ixnovia.marshalling;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeanMarshallerHandler extends DOMHandler {

    private boolean beforeTopElement;

    public void startDocument() throws SAXException {
        // Reset at each document start so the same handler can parse another document.
        beforeTopElement = true;
        super.startDocument();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
            throws SAXException {
        beforeTopElement = false;
        super.startElement(namespaceURI, localName, qName, attributes);
    }

    public void characters(char[] buf, int offset, int len)
            throws SAXException {
        if (!beforeTopElement)
            super.characters(buf, offset, len);
    }

    public Map getInstancesTable() {
        return null;
    }
}
