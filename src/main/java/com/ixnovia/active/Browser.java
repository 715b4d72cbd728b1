package com.ixnovia.active;

/**
 * Implemented by objects capable to process actives object data to other destination, such
 * as an XML file, or another environment etc.
 */
public interface Browser {
  /**
   * Enters object the browser. Object must return a valid Return value that will be
   * used to enter the next object.
   */
  public Object visit(Active obj, Object retval);
}
