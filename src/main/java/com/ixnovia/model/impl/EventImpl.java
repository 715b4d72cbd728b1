/*
 * Base event that keeps a parameter array for subclasses to expose.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Event;
import com.ixnovia.model.Model;
import com.ixnovia.model.Parameter;

public class EventImpl extends ModelElementImpl implements Event {

  protected Parameter[] params;

  public EventImpl(String id, Model model, Parameter[] params) {
    super(id, model);
    this.params = params;
  }

  /**
   * Returns a new empty array and ignores params; CallEventImpl overrides this to return the
   * stored array.
   */
  public Parameter[] getParameters() {
    return new Parameter[0];
  }
}
