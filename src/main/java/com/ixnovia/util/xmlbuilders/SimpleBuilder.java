/*
 * Collects the text of one leaf element, optionally trimmed, starting each clone with an empty
 * buffer.
 */
package com.ixnovia.util.xmlbuilders;

import org.xml.sax.Attributes;

public class SimpleBuilder extends AbstractComponentBuilder
{

    protected final boolean trim;
    StringBuffer sb = new StringBuffer();


    public SimpleBuilder(String element)
    {
        this(element, true);
    }

    public SimpleBuilder(String element, boolean trim)
    {
        super(element);
        this.trim = trim;
    }

    public void characters(String chars)
    {
        sb.append(chars);
    }

    public void endElement(String uri, String localName, String qName)
    {
        // do nothing
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // do nothing
    }


    public Builder getDivertBuilder(String element)
    {
        // Returning null makes SAXDirector clone this builder for any nested element.
        return null;
    }

    public Object getResult()
    {
        String res = sb.toString();
        // Example: buffered "  42\n" gives "42" when trim is set and is returned unchanged
        // otherwise.
        if(trim)
        {
            return res.trim();
        }
        return res;
    }

    public Builder makeClone()
    {
        SimpleBuilder clone = (SimpleBuilder)super.makeClone();
        // The shallow clone would share the prototype's buffer; a new one keeps each element's
        // text separate.
        clone.sb = new StringBuffer();
        return clone;
    }

    public String toString()
    {
        return getResult().toString();
    }

}
