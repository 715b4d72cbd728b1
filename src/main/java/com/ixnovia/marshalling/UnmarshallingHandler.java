package com.ixnovia.marshalling;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

/**
 * SAX <code>UnmarshallingHandler</code>.
 */
public interface UnmarshallingHandler extends EntityResolver, DTDHandler,
    ContentHandler, ErrorHandler {
  /**
   * Checks whether the unmarshalling has finished. If the
   * <code>UnmarshallingHandler</code> finished the object should be accessed
   * using the <code>getObject</code> method.
   */
  public boolean isDone();

  /**
   * Returns the object that is corresponding to the parsed XML document. Throws
   * the <code>IllegalStateException</code> if the parsing has not finished.
   * 
   */
  public Object getObject() throws IllegalStateException;
}
