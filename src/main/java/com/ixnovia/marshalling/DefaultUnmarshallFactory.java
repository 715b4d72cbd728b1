/*
 * Converts XML into Java objects, taking byte streams, readers, pull parsers or DOM trees and
 * turning each into SAX-style start, text and end events for a Handler. The Handler keeps one
 * stack. An object element pushes its id, class name, factory instance and a marker, its children
 * push values above that, and its end tag pops them so the factory can build the object, which
 * then becomes an argument of the enclosing object. Built objects are recorded by id, and deferred
 * references are filled from that table when the document ends. Factory classes are found by name
 * and cached, and are loaded from a URL only when that URL is listed in a system property.
 */
package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every overload funnels into a SAX parse, a pull-parser loop or a DOM walk, and each of these
 * drives a new Handler, so separate calls never share parse state.
 */
public class DefaultUnmarshallFactory extends UnmarshallFactory
{

  /**
   * Decodes the stream as UTF-8 and returns the single top-level object.
   */
  public Object unmarshall( InputStream is ) throws MarshallingException
  {
    return unmarshall( is, "UTF-8" );
  }

  /**
   * An unknown encoding name surfaces as a MarshallingException wrapping
   * UnsupportedEncodingException before any parsing starts.
   */
  public Object unmarshall( InputStream is, String encoding ) throws MarshallingException
  {
    try {
      return unmarshall( new InputStreamReader( is, encoding ) );
    } catch( UnsupportedEncodingException e ) {
      throw new MarshallingException( e );
    }
  }

  /**
   * Parses the whole input with one Handler and returns its bottom-most stack entry, the outermost
   * object; input with no object element makes getObject throw NoDataException. The default
   * SAXParserFactory is not namespace aware, so the handler may receive empty local names and
   * falls back to qualified names.
   */
  public Object unmarshall( Reader reader ) throws MarshallingException
  {
    try {
      SAXParserFactory saxFactory = SAXParserFactory.newInstance();
      // do not resolve external entities
      saxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      saxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      SAXParser parser = saxFactory.newSAXParser();
      Handler handler = new Handler();
      parser.parse( new InputSource( reader ), handler );
      return handler.getObject();
    } catch( SAXException e ) {
      throw new MarshallingException( e );
    } catch( ParserConfigurationException e ) {
      throw new MarshallingException( e );
    } catch( IOException e ) {
      throw new MarshallingException( e );
    }
  }

  /**
   * Each call returns a fresh Handler; a Handler accumulates its stack, id table and references,
   * so it serves one document or one top-level object.
   */
  public final UnmarshallingHandler newHandler()
  {
    return new Handler();
  }

  /**
   * Reads up to n top-level objects from UTF-8 input; a negative n reads them all.
   */
  public Object[] unmarshallObjects( InputStream is, int n ) throws MarshallingException
  {
    return unmarshallObjects( is, "UTF-8", n );
  }

  public Object[] unmarshallObjects( InputStream is, String encoding, int n ) throws MarshallingException
  {
    // Putting the stream between <tmp> and </tmp> turns a sequence of sibling objects into one
    // well-formed document; the pull loop below swallows the wrapper tags.
    try {
      is = new SequenceInputStream( new ByteArrayInputStream( "<tmp>".getBytes() ), is );
      is = new SequenceInputStream( is, new ByteArrayInputStream( "</tmp>".getBytes() ) );
      return unmarshallObjects( new InputStreamReader( is, encoding ), n );
    } catch( UnsupportedEncodingException e ) {
      throw new MarshallingException( e );
    }
  }

  /**
   * The parser implementation comes from the XmlPullParserFactory system property when it is set,
   * and parsing is namespace aware, so names arrive as local names with separate prefixes.
   */
  public Object[] unmarshallObjects( Reader reader, int n ) throws MarshallingException
  {
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance( System.getProperty( XmlPullParserFactory.PROPERTY_NAME ), null );
      factory.setNamespaceAware( true );
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput( reader );
      return unmarshallObjects( xpp, n );
    } catch( XmlPullParserException e ) {
      throw new MarshallingException( e );
    }
  }

  /**
   * Drives Handlers from pull events and collects one result per completed top-level object. For
   * example, with <tmp><object/><object/><object/></tmp> (attributes omitted) and n = 2, the loop
   * adds two objects and breaks before the third; with n = -1 it runs to the end and returns
   * three. Any failure, including handler SAXExceptions and runtime errors, is wrapped in
   * MarshallingException, and objects already collected are discarded.
   */
  public Object[] unmarshallObjects( XmlPullParser xpp, int n ) throws MarshallingException
  {
    UnmarshallingHandler handler = newHandler();

    List al = new ArrayList();
    try {
      int eventType = xpp.getEventType();
      // Text is ignored until the first non-tmp start tag, so whitespace before or between
      // top-level objects never reaches the handler, whose characters method would otherwise peek
      // an empty stack.
      boolean processCharacters = false;
      int counter = 0;
      do {
        if( eventType == xpp.START_DOCUMENT ) {
          handler.startDocument();
        } else if( eventType == xpp.END_DOCUMENT ) {
          handler.endDocument();
        } else if( eventType == xpp.START_TAG ) {
          if( !processCharacters && !"tmp".equals( xpp.getName() ) ) {
            processCharacters = true;
          }
          processStartElement( handler, xpp );
        } else if( eventType == xpp.END_TAG ) {
          processEndElement( handler, xpp );
        } else if( eventType == xpp.TEXT && processCharacters ) {
          processCharacters( handler, xpp );
        }
        // isDone turns true when the outermost object element closes; endDocument then resolves
        // that object's deferred references before the object is stored.
        if( handler.isDone() ) {
          handler.endDocument();
          al.add( handler.getObject() );
          counter++;
          // The count is checked before the handler is replaced, so breaking here leaves the
          // parser at the nth object's end tag.
          if( n >= 0 && counter == n ) {
            break;
          }
          handler = newHandler();
          // Resetting the flag drops any text after the finished object until the next object
          // begins.
          processCharacters = false;
        }
        eventType = xpp.next();
      } while( eventType != xpp.END_DOCUMENT );
    } catch( Exception e ) {
      throw new MarshallingException( e );
    }
    return al.toArray( new Object[al.size()] );
  }

  /**
   * Turns the current START_TAG into a SAX startElement call and builds the qualified name from
   * prefix and local name: prefix a with local name object gives qName a:object.
   */
  private void processStartElement( UnmarshallingHandler handler, XmlPullParser xpp )
    throws SAXException
  {
    String localName = xpp.getName();
    String uri = xpp.getNamespace();
    String prefix = xpp.getPrefix();
    String qName = ( prefix == null ) ? localName : prefix + ":" + localName;

    //inhibit tmp element
    if( localName.equals( "tmp" ) ) {
      // Any element named tmp, at any depth, produces no handler event; this hides the wrapper
      // added by unmarshallObjects.
      return;
    }
    int attcnt = xpp.getAttributeCount();

    AttributesImpl atts = new AttributesImpl();
    for( int i = 0; i < attcnt; i++ ) {
      String attrUri = xpp.getAttributeNamespace( i );
      String attrQName = xpp.getAttributeName( i );
      String attrLocalName = xpp.getAttributeName( i );
      String attrValue = xpp.getAttributeValue( i );
      atts.addAttribute( attrUri, attrLocalName, attrQName, "", attrValue );
    }
    handler.startElement( uri, localName, qName, atts );
  }

  /**
   * Mirrors processStartElement for END_TAG events, with the same tmp skip, so start and end calls
   * stay balanced.
   */
  private void processEndElement( UnmarshallingHandler handler, XmlPullParser xpp )
    throws SAXException
  {
    String localName = xpp.getName();
    String uri = xpp.getNamespace();
    String prefix = xpp.getPrefix();
    String qName = ( prefix == null ) ? localName : prefix + ":" + localName;
    //inhibit tmp element
    if( localName.equals( "tmp" ) ) {
      return;
    }
    handler.endElement( uri, localName, qName );
  }

  /**
   * Passes the parser's internal text buffer with the offset and length it reports; the handler
   * copies that range, so the buffer may change on the next event.
   */
  private void processCharacters( UnmarshallingHandler handler, XmlPullParser xpp ) throws SAXException
  {
    int[] holderForStartAndLength = new int[2];//FIXME cache this array
    char[] ch = xpp.getTextCharacters( holderForStartAndLength );
    int start = holderForStartAndLength[0];
    int length = holderForStartAndLength[1];

    handler.characters( ch, start, length );
  }

  /**
   * Unmarshalls from the document's root element without exporting the id table.
   */
  public Object unmarshall( Document doc ) throws MarshallingException
  {
    return unmarshall( doc.getDocumentElement() );
  }

  public Object unmarshall( Document doc, Map table ) throws MarshallingException
  {
    return unmarshall( doc.getDocumentElement(), table );
  }

  /**
   * Replays the element tree into a new Handler and, when table is non-null, copies its
   * id-to-object map into it, keyed by the IdObject values built in endElement.
   */
  public Object unmarshall( Element elm, Map table ) throws MarshallingException
  {
    Handler handler = (Handler)newHandler();
    processElement( elm, handler );
    if( table != null ) {
      Map instances = handler.getInstancesTable();
      table.putAll( instances );
    }
    return handler.getObject();
  }

  public Object unmarshall( Element elm ) throws MarshallingException
  {
    return unmarshall( elm, null );
  }

  /**
   * Recursively replays a DOM element as startElement, then its children in document order, then
   * endElement. Only element and text children are forwarded, so comments, processing instructions
   * and CDATA sections produce no events.
   */
  private void processElement( Element elm, UnmarshallingHandler handler ) throws MarshallingException
  {
    try {
      String uri = elm.getNamespaceURI();
      String qName = elm.getNodeName();
      String localName = elm.getLocalName();
      // Nodes created without namespace support report a null local name, so the node name stands
      // in for it.
      localName = ( localName == null ) ? qName : localName;
      NamedNodeMap attrNodes = elm.getAttributes();
      int len = attrNodes.getLength();
      AttributesImpl atts = new AttributesImpl();
      for( int j = 0; j < len; j++ ) {
        Attr attr = (Attr)attrNodes.item( j );
        String attrUri = attr.getNamespaceURI();
        String attrQName = attr.getName();
        String attrLocalName = attr.getLocalName();
        attrLocalName = ( attrLocalName == null ) ? attrQName : attrLocalName;
        String value = attr.getValue();
        atts.addAttribute( attrUri, attrLocalName, attrQName, "", value );
      }
      handler.startElement( uri, localName, qName, atts );

      NodeList nodes = elm.getChildNodes();
      int length = nodes.getLength();
      for( int i = 0; i < length; i++ ) {
        Node node = nodes.item( i );
        if( Node.ELEMENT_NODE == node.getNodeType() ) {
          Element el = (Element)node;
          processElement( el, handler );
        } else if( Node.TEXT_NODE == node.getNodeType() ) {
          // Each text node becomes one characters call; consecutive calls within the same object
          // append to one StringBuffer in the handler.
          String text = node.getNodeValue();
          char[] chars = new char[text.length()];
          text.getChars( 0, text.length(), chars, 0 );
          handler.characters( chars, 0, text.length() );
        }
      }
      handler.endElement( uri, localName, qName );
    } catch( SAXException e ) {
      throw new MarshallingException( e );
    }
  }

  /**
   * Sentinel pushed after an object's id, class name and factory. endElement pops children until
   * it meets this exact instance, compared by identity, so no parsed value can be mistaken for it.
   */
  private static final Object STACK_MARK = new Object();

  /**
   * SAX handler that builds objects bottom-up on a stack and can hand a subtree to another
   * UnmarshallingHandler named by a divert attribute.
   */
  static class Handler extends DefaultHandler implements UnmarshallingHandler
  {

    /**
     * For each open object the stack holds, from bottom: the id string, the class name, the
     * ObjectFactory, STACK_MARK, then the child values (built objects, StringBuffers of text,
     * Annotations). After the outermost object closes, only that object remains.
     */
    private Stack arguments = new Stack();
    /**
     * Built objects keyed by the IdObject made from their id attribute; objects without an id all
     * use -1, so a later one replaces an earlier one under that key.
     */
    private Map instances = new HashMap();
    /**
     * ObjectReference results, kept out of instances and resolved in endDocument.
     */
    private List references = new ArrayList();
    private boolean done;
    private UnmarshallingHandler divertDriver = null;
    /**
     * -1 when not diverting; otherwise the number of open elements inside the diverted region,
     * starting at 0 right after the object element that named the driver.
     */
    private int divertCounter = -1;

    public boolean isDone()
    {
      return done;
    }

    public Map getInstancesTable()
    {
      return instances;
    }

    /**
     * Returns the bottom stack entry, which is the outermost object once parsing has finished.
     */
    public Object getObject()
    {
      if( arguments.isEmpty() ) {
        throw new NoDataException();
      }
      return arguments.get( 0 );
    }

    /**
     * Only object and annotation elements are accepted. An object element must carry non-empty
     * factory and class attributes. href optionally names a factory URL, id defaults to -1, and
     * divert names a driver class that receives the content that follows.
     */
    public void startElement( String uri, String localName, String qName, Attributes attributes )
      throws SAXException
    {
      if( divertStartElement( uri, localName, qName, attributes ) ) {
        return;
      }

      if( localName == null || "".equals( localName ) ) {
        localName = qName;
      }

      if( "object".equals( localName ) ) {
        String factoryUrl = attributes.getValue( "href" );
        String factoryClassName = attributes.getValue( "factory" );
        if( factoryClassName == null || "".equals( factoryClassName ) ) {
          throw new SAXException( "Valid factory attribute missing." );
        }
        String clazzName = attributes.getValue( "class" );
        if( clazzName == null || "".equals( clazzName ) ) {
          throw new SAXException( "Valid class attribute missing." );
        }
        String ids = attributes.getValue( "id" );
        ids = ( ids == null ) ? new String( "-1" ) : ids;
        // The push order of id, class name, factory and marker is the reverse of the pop order in
        // endElement; changing one requires changing the other.
        arguments.push( ids ); // id
        arguments.push( clazzName ); //create using class name
        try {
          ObjectFactory factory = getObjectFactory( factoryClassName, factoryUrl );
          arguments.push( factory ); //create using current factory
          arguments.push( STACK_MARK ); //STACK_MARK
          // The divert check comes after the marker is pushed, so the driver's eventual result
          // lands above the marker and becomes an argument of this object.
          String driver = attributes.getValue( "divert" );
          if( driver != null ) {
            startDivert( driver );
          }
        } catch( Exception e ) {
          throw new SAXException( "Unmarshalling exception", e );
        }
      } else if( "annotation".equals( localName ) ) {
        // The Annotation stays on the stack until its end tag fills its content; the enclosing
        // object's endElement then collects it.
        arguments.push( new Annotation( attributes.getValue( "namespace" ) ) );
      } else {
        throw new SAXException( "Invalid element " + localName );
      }
    }

    /**
     * Loads the driver with this class's loader without initializing it and checks that it
     * implements UnmarshallingHandler. It then creates the driver with its no-argument constructor
     * and starts the driver's document before any event is forwarded.
     */
    private void startDivert( String driver ) throws ClassNotFoundException,
      IllegalAccessException, InstantiationException, InvalidClassException, SAXException
    {
      Class driverCls = Class.forName( driver, false, DefaultUnmarshallFactory.class.getClassLoader() );
      if( !UnmarshallingHandler.class.isAssignableFrom( driverCls ) ) {
        throw new InvalidClassException( "Driver class must implement " + UnmarshallingHandler.class + " interface" );
      }
      Object inst = driverCls.newInstance();
      if( !( inst instanceof UnmarshallingHandler ) ) {
        throw new InvalidClassException( "Driver class must implement " + UnmarshallingHandler.class + " interface" );
      }

      divertDriver = (UnmarshallingHandler)inst;
      divertDriver.startDocument();
      divertCounter = 0;
    }

    /**
     * While diverting, start tags go to the driver and deepen the count. Example: <object
     * divert="D"><x><y/></x></object> sets the count to 0; <x> makes it 1 and <y> makes it 2; </y>
     * brings it back to 1, and </x> to 0, which ends the diversion.
     */
    private boolean divertStartElement( String uri, String localName, String qName, Attributes attributes )
      throws SAXException
    {
      if( divertCounter < 0 ) {
        return false;
      }

      divertDriver.startElement( uri, localName, qName, attributes );
      divertCounter++;
      return true;
    }


    /**
     * Consecutive text chunks append to one StringBuffer on top of the stack. A new buffer starts
     * whenever something else is on top, so text separated by a child object yields separate
     * String arguments, whitespace included.
     */
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
      if( divertCharacters( ch, start, length ) ) {
        return;
      }

      if( !( arguments.peek() instanceof StringBuffer ) ) {
        arguments.push( new StringBuffer( length ) );
      }
      char[] characters = new char[length];
      System.arraycopy( ch, start, characters, 0, length );

      StringBuffer sb = (StringBuffer)arguments.peek();
      sb.append( characters, 0, length );
    }

    /**
     * While diverting, text goes to the driver, including text directly after the diverting
     * object's start tag, since the count is then 0.
     */
    private boolean divertCharacters( char[] ch, int start, int length ) throws SAXException
    {
      if( divertCounter < 0 ) {
        return false;
      }

      divertDriver.characters( ch, start, length );
      return true;
    }

    /**
     * An object end tag collects everything above its marker, builds the object through its
     * factory, and pushes the result in place of its header, so the result becomes a child value
     * of the enclosing object.
     */
    public void endElement( String uri, String localName, String qName )
      throws SAXException
    {
      if( divertEndElement( uri, localName, qName ) ) {
        return;
      }

      if( localName == null || "".equals( localName ) ) {
        localName = qName;
      }

      if( "object".equals( localName ) ) {
        LinkedList argsList = new LinkedList();
        //process annotations last (process them last not to affect args)
        List annotations = new ArrayList();
        // Popping reverses document order, so addFirst restores it for the arguments;
        // StringBuffers become Strings here. Annotations are set aside and applied after
        // construction, in pop order, which is the reverse of document order.
        while( arguments.peek() != STACK_MARK ) {
          Object child = arguments.pop();
          if( child instanceof Annotation ) {
            annotations.add( child );
          } else if( child instanceof StringBuffer ) {
            argsList.addFirst( child.toString() );
          } else {
            argsList.addFirst( child );
          }
        }
        // Removes STACK_MARK; the next three pops take the factory, class name and id, mirroring
        // the pushes in startElement.
        arguments.pop();

        Object[] args = argsList.toArray( new Object[argsList.size()] );
        try {
          ObjectFactory factory = (ObjectFactory)arguments.pop();
          Object object = factory.newObject( (String)arguments.pop(), args );
          // A null result from the factory is replaced by the marshalling null object, so no stack
          // slot holds null.
          if( object == null ) {
            object = MarshallingUtils.getNullObject();
          }
          String id = (String)arguments.pop();
          object = imposeAnnotations( object, annotations );
          arguments.push( object );

          if( object instanceof ObjectReference ) {
            references.add( object );
          } else {
            // A non-numeric id makes new Integer throw NumberFormatException, which is not
            // converted to SAXException here.
            instances.put( MarshallingUtils.newIdObject( new Integer( id ).intValue() ), object );
          }
          // A single remaining entry means no enclosing object header is left, so this was the
          // outermost object.
          if( arguments.size() == 1 ) {
            done = true;
          }
        } catch( MarshallingException e ) {
          Log.err( e );
          throw new SAXException( e );
        }
      } else if( "annotation".equals( localName ) ) {
        // Pops the annotation's value, the last item pushed inside it, and stores it in the
        // Annotation beneath; text content stays a StringBuffer rather than a String.
        Object annotValue = arguments.pop();
        Annotation annot = (Annotation)arguments.peek();// super annotation
        annot.content = annotValue;
      }
    }

    /**
     * Wraps the object with each collected annotation, using the
     * annotation namespace when one is given.
     */
    private Object imposeAnnotations( Object object, List annotations )
    {
      // Each pass wraps the previous result, so the annotation applied last ends up outermost.
      for( Iterator iterator = annotations.iterator(); iterator.hasNext(); ) {
        Annotation annot = (Annotation)iterator.next();
        if( annot.ns == null ) {
          object = AnnotatedObjectFactory.annotate( object, annot.content );
        } else {
          object = AnnotatedObjectFactory.annotate( object, annot.content, annot.ns );
        }
      }
      return object;
    }

    /**
     * Decrements before forwarding the end tag. When the count returns to 0, the driver's document
     * ends, its object is pushed onto this handler's stack, and normal handling resumes.
     */
    private boolean divertEndElement( String uri, String localName, String qName )
      throws SAXException
    {
      if( divertCounter < 0 ) {
        return false;
      }

      divertCounter--;
      divertDriver.endElement( uri, localName, qName );

      if( divertCounter == 0 ) {
        divertDriver.endDocument();
        arguments.push( divertDriver.getObject() );
        divertCounter = -1;
        divertDriver = null;
      }
      return true;
    }

    /**
     * Fills each deferred reference with the object recorded under its expected id; an id with no
     * recorded object yields null from the table. This runs after all objects are built, so
     * references to objects that appear later in the document still resolve.
     */
    public void endDocument() throws SAXException
    {
      for( int i = 0; i < references.size(); i++ ) {
        ObjectReference ref = (ObjectReference)references.get( i );
        try {
          if( ref.isDefered() ) {
            IdObject id = ref.getIdOfExpectedObject();
            ref.assign( instances.get( id ), null );
          }
        } catch( MarshallingException e ) {
          throw new SAXException( e );
        }
      }
    }
    //notifications bellow

    public InputSource resolveEntity( String publicId, String systemId ) throws SAXException
    {
      // From here on, callbacks go to the driver whenever one is set and otherwise to
      // DefaultHandler's default behaviour. An IOException from the driver becomes an unchecked
      // RuntimeException.
      try {
        if( divertDriver != null ) {
          return divertDriver.resolveEntity( publicId, systemId );
        } else {
          return super.resolveEntity( publicId, systemId );
        }
      } catch( IOException e ) {
        throw new RuntimeException( e );
      }
    }

    public void notationDecl( String name, String publicId, String systemId ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.notationDecl( name, publicId, systemId );
      } else {
        super.notationDecl( name, publicId, systemId );
      }
    }

    public void unparsedEntityDecl( String name, String publicId, String systemId, String notationName ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.unparsedEntityDecl( name, publicId, systemId, notationName );
      } else {
        super.unparsedEntityDecl( name, publicId, systemId, notationName );
      }
    }

    public void setDocumentLocator( Locator locator )
    {
      if( divertDriver != null ) {
        divertDriver.setDocumentLocator( locator );
      } else {
        super.setDocumentLocator( locator );
      }
    }

    /**
     * startDocument is never diverted; the driver gets its own startDocument call in startDivert.
     */
    public void startDocument() throws SAXException
    {
      super.startDocument();
    }

    public void startPrefixMapping( String prefix, String uri ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.startPrefixMapping( prefix, uri );
      } else {
        super.startPrefixMapping( prefix, uri );
      }
    }

    public void endPrefixMapping( String prefix ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.endPrefixMapping( prefix );
      } else {
        super.endPrefixMapping( prefix );
      }
    }

    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.ignorableWhitespace( ch, start, length );
      } else {
        super.ignorableWhitespace( ch, start, length );
      }
    }

    public void processingInstruction( String target, String data ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.processingInstruction( target, data );
      } else {
        super.processingInstruction( target, data );
      }
    }

    public void skippedEntity( String name ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.skippedEntity( name );
      } else {
        super.skippedEntity( name );
      }
    }

    public void warning( SAXParseException e ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.warning( e );
      } else {
        super.warning( e );
      }
    }

    public void error( SAXParseException e ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.error( e );
      } else {
        super.error( e );
      }
    }

    public void fatalError( SAXParseException e ) throws SAXException
    {
      if( divertDriver != null ) {
        divertDriver.fatalError( e );
      } else {
        super.fatalError( e );
      }
    }

  }

  /**
   * Maps a class name to its Class and is shared by all threads and parses; a cached class is
   * returned without looking at the href again.
   */
  private static final Map classesCache = Collections.synchronizedMap(new HashMap());
  /**
   * Maps a URL string to the URLClassLoader created for it, so each listed URL gets one loader.
   */
  private static final Map clCache = Collections.synchronizedMap(new HashMap());
  /**
   * Locations a document may name for loading its factory class, separated by spaces; none unless
   * the system property lists them, so a document cannot bring its own code.
   */
  private static final List trustedFactoryUrls =
    Arrays.asList( System.getProperty( "com.ixnovia.marshalling.trustedFactoryUrls", "" ).trim().split( "\\s+" ) );

  /**
   * Resolves the factory class from this class's loader first. It turns to the href only on
   * ClassNotFoundException, and only when trustedFactoryUrls lists that href. A new factory
   * instance is created on every call; only the Class is cached.
   */
  private static ObjectFactory getObjectFactory( String className, String factoryUrl )
    throws ClassNotFoundException, IllegalAccessException, InstantiationException,
    MarshallingException, MalformedURLException
  {
    Class clazz = (Class)classesCache.get( className );
    if( clazz == null ) {
      try {
        clazz = Class.forName( className, false, DefaultUnmarshallFactory.class.getClassLoader() );
      } catch( ClassNotFoundException e ) {
        if( factoryUrl == null || !trustedFactoryUrls.contains( factoryUrl ) ) {
          throw e;
        }
        clazz = loadFactoryClassFromUrl( className, factoryUrl );
      }

      classesCache.put( className, clazz );
    }
    // Checking assignability before newInstance means a named class that is not an ObjectFactory
    // is never constructed.
    if( !ObjectFactory.class.isAssignableFrom( clazz ) ) {
      throw new MarshallingException( "The class " + className + " is not " + ObjectFactory.class.getName() + " implementation." );
    }
    Object inst = clazz.newInstance();
    if( !( inst instanceof ObjectFactory ) ) {
      throw new MarshallingException( "The class " + className + " is not " + ObjectFactory.class.getName() + " implementation." );
    }
    return (ObjectFactory)inst;
  }

  /**
   * The new loader delegates to the calling thread's context class loader, so classes visible
   * there take precedence over copies at the URL.
   */
  private static Class loadFactoryClassFromUrl( String className, String factoryUrl )
    throws MalformedURLException, ClassNotFoundException
  {
    URLClassLoader cl = (URLClassLoader)clCache.get( factoryUrl );
    if( cl == null ) {
      URL url = new URL( factoryUrl );
      cl = URLClassLoader.newInstance( new URL[]{ url }, Thread.currentThread().getContextClassLoader() );
      clCache.put( factoryUrl, cl );
    }
    return cl.loadClass( className );
  }

  /**
   * Holds an annotation element's namespace attribute, null when absent, and the value its end tag
   * later assigns.
   */
  static class Annotation
  {
    Object content;
    String ns;

    public Annotation( String ns )
    {
      this.ns = ns;
    }

  }
}
