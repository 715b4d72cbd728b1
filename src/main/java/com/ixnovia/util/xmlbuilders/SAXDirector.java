/*
 * Parses the input with a JAXP SAX parser and routes events through a stack of builders. The root
 * sits at the bottom, each start tag pushes the builder that the current top diverts to, text goes
 * to the top, and each end tag pops it. Nothing is built until construct runs the parse.
 */
package com.ixnovia.util.xmlbuilders;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXDirector extends DefaultHandler implements Director
{
    final Builder root;
    final InputSource is;
    final Stack stack = new Stack();

   public SAXDirector(InputSource is, Builder root)
    {
        this.root = root;
        this.is = is;
    }



    public void construct() throws DirectorException
    {
        try
        {
            SAXParserFactory saxFAct = SAXParserFactory.newInstance();
            // do not resolve external entities
            saxFAct.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFAct.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFAct.newSAXParser();

            parser.parse(is, this);
        } catch (ParserConfigurationException e)
        {
            throw new DirectorException(e);
        } catch (SAXException e)
        {
            // The wrapped cause is passed on when present; otherwise the parse error itself.
            throw new DirectorException(e.getException() != null ? e.getException() : e);
        } catch (IOException e)
        {
            throw new DirectorException(e);
        }
    }

    public Builder getBuilder()
    {
        return null;
    }

    public void startDocument() throws SAXException
    {
        stack.push(root);
    }

    public void endDocument() throws SAXException
    {
        stack.pop();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // qName is used because the factory is not made namespace-aware, in which case localName
        // may be empty.
        String elem = qName;
        Builder active = (Builder)stack.peek();
        Builder divert = active.getDivertBuilder(elem);
        // A leaf such as SimpleBuilder returns null, so an element nested inside it gets a fresh
        // clone of the leaf that no parent holds; its text does not reach the enclosing builder.
        if(divert == null)
        {
            divert = active.makeClone();
        }
        stack.push(divert);
        divert.startElement(uri, localName, qName, attributes);
    }


    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Each end tag pops the builder its start tag pushed, so the parent is the top again for
        // text after the close.
        Builder active = (Builder) stack.pop();
        active.endElement(uri, localName, qName);
    }


    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text run over several calls, so the builder gets the pieces one by one
        // and must join them.
        Builder active = (Builder) stack.peek();
        String chars = new String(ch, start, length);
        active.characters(chars);
    }
}
