/*
 * Models invoking an operation. ActionImpl holds the target and argument expressions, while the
 * operation supplies the action's name.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.CallAction;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Operation;

/**
 *
 * A CallAction represents the action of invoking a named operation
 * on an object with arguments.
 *
 */
public class CallActionImpl extends ActionImpl implements CallAction{
  protected Operation oper;

  /**
   * Passes a null id, model and target, so the target expression wraps null.
   */
  public CallActionImpl(Object[] args, Operation oper) {
    this(null,null,null,args,oper);
  }

  public CallActionImpl(String id, Model model,Object target, Object[] args, Operation oper) {
    super(id, model,target,args);
    this.oper = oper;
  }

  public Operation getOperation() {
    return oper;
  }

  public Object accept(ModelVisitor vis,Object data) {
    return vis.visit(this,data);
  }

  /**
   * Needs a non-null operation, since the name comes from the operation rather than from this
   * element's id.
   */
  public String getName() {
    return oper.getName();
  }
}
