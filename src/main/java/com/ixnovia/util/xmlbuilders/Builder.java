/*
 * Receives SAX-style events for one element, can hand a nested element to another builder through
 * getDivertBuilder, and exposes what it built through getResult.
 */
package com.ixnovia.util.xmlbuilders;

import org.xml.sax.Attributes;

public interface Builder extends Cloneable
{
    public void startElement(String uri, String localName, String qName, Attributes attributes);
    public void endElement(String uri, String localName, String qName);
    public void characters(String chars);

    public Builder getDivertBuilder(String elem);
    public Object getResult();

    public Builder makeClone();
}
