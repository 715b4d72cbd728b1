/*
 * Event raised by calling an operation; it keeps the operation together with the parameters
 * inherited from EventImpl.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.CallEvent;
import com.ixnovia.model.Model;
import com.ixnovia.model.Operation;
import com.ixnovia.model.Parameter;

public class CallEventImpl extends EventImpl implements CallEvent{
  private Operation oper;

  public CallEventImpl(String id, Model model, Parameter[] params,Operation oper) {
    super(id, model, params);
    this.oper = oper;
  }

  public Operation getOperation() {
    return oper;
  }

  /**
   * Returns the stored array itself, whereas EventImpl returns an empty one.
   */
  public Parameter[] getParameters(){
    return params;
  }
}
