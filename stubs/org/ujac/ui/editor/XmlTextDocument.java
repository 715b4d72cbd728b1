package org.ujac.ui.editor;

import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.tokenmarker.XMLTokenMarker;

/**
 * Stand-in for UJAC's XML document, which no registry serves: a jedit-syntax document that
 * colours XML.
 */
public class XmlTextDocument extends SyntaxDocument {

    public XmlTextDocument() {
        setTokenMarker(new XMLTokenMarker());
    }
}
