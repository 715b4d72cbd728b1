/*
 * SAX handler that builds a DOM document through the parser's document builder and reports it as
 * the unmarshalling result. endDocument marks the handler done, after which getObject returns the
 * built document.
 */
package com.ixnovia.marshalling;

import java.io.IOException;
import java.io.StringReader;

import org.apache.crimson.tree.XmlDocumentBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMHandler extends XmlDocumentBuilder
	implements UnmarshallingHandler {

	boolean done;
	
	public boolean isDone() {
		return done;
	}
	
	public Object getObject() throws IllegalStateException {
        return getDocument();
	}
	
	public void endDocument() throws SAXException {
		super.endDocument();
		// Set only after the builder finishes, so isDone never reports true for a half-built tree.
		done = true;
    }

	/* external entities are never fetched; they resolve to empty content */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return new InputSource(new StringReader(""));
	}
	
	/**
	 * The three diagnostic callbacks are empty, so problems reported through them are not rethrown
	 * from here.
	 */
	public void warning(SAXParseException exception) throws SAXException {
	}

	public void error(SAXParseException exception) throws SAXException {
	}

	public void fatalError(SAXParseException exception) throws SAXException {
	}
}
