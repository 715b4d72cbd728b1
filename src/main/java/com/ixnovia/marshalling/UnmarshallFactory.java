/*
 * Defines the entry points that turn XML back into objects, whether it arrives as a DOM document
 * or element, a byte or character stream, or a pull parser, and picks the concrete implementation
 * at run time. newInstance reads a system property naming a subclass and falls back to
 * DefaultUnmarshallFactory when the property is absent or cannot be read.
 */
package com.ixnovia.marshalling;

import com.ixnovia.util.Log;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Unmarshalling factory. Regular usage of this class.
 * <pre>
 * UnmarshallFactory inst = UnmarshallFactory.newInstance();
 *   Object o = inst.unmarshall(doc);
 * </pre>
 */
public abstract class UnmarshallFactory {

  /**
   * Name of the system property whose value, a fully qualified class name, selects the subclass
   * that newInstance creates.
   */
  public static final String UNMARSHALL_FACTORY_IMPL_KEY = "com.ixnovia.marshalling.UnmarhshallFactory";

  public abstract Object unmarshall(Document doc) throws MarshallingException;

  public abstract Object unmarshall(Document doc, Map globalObjectsMap) throws MarshallingException;

  public abstract Object unmarshall(Element elm) throws MarshallingException;

  public abstract Object unmarshall(InputStream is, String encoding) throws MarshallingException;

  public abstract Object unmarshall(InputStream is) throws MarshallingException;

  public abstract Object unmarshall(Reader r) throws MarshallingException;

  public abstract UnmarshallingHandler newHandler();

   /**Unmarshalls objects from the stream. The InputStream may contain many
     *objects, which are laid down on the stream one after another. The method
     *returns after unmarshalling *objects* objects.
     */
  public abstract Object[] unmarshallObjects(InputStream is, int objects) throws
      MarshallingException;

  public abstract Object[] unmarshallObjects(InputStream is, String encoding, int objects)throws
      MarshallingException;

  public abstract Object[] unmarshallObjects(Reader reader, int objects) throws MarshallingException;

  public abstract Object[] unmarshallObjects(XmlPullParser parser, int objects) throws
      MarshallingException;

  /**
   * Builds a new factory on every call; nothing is cached between calls.
   */
  public static UnmarshallFactory newInstance() {
    String factClassName = null;
    try {
      factClassName = System.getProperty(UNMARSHALL_FACTORY_IMPL_KEY);
    } catch (SecurityException e) {
      // If the security manager forbids reading the property, the error is only logged and the
      // default factory is used instead.
      Log.err(e);
      return new DefaultUnmarshallFactory();
    }
    if (factClassName == null) {
      return new DefaultUnmarshallFactory();
    }
    try {
      // The named class must load through Class.forName and have a public no-argument constructor;
      // a failed load, construction or cast to UnmarshallFactory is logged and rethrown as
      // IllegalStateException carrying only the message.
      Class factClass = Class.forName(factClassName);
      return (UnmarshallFactory) factClass.newInstance();
    } catch (Exception e) {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }



}
