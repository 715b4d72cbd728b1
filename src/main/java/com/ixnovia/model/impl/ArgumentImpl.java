/*
 * Wraps one actual argument of an action. The constructor turns the raw value into an expression
 * with a null id, and keeps a link back to the owning action.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Action;
import com.ixnovia.model.Argument;
import com.ixnovia.model.Expression;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;

public class ArgumentImpl extends ModelElementImpl implements Argument {
  private Action action;
  private Expression expr;

  public ArgumentImpl(String id, Model model, Action action, Object value) {
    super(id,model);
    this.action = action;
    // ActionImpl.evaluateArguments evaluates this expression against a NameRegister, one argument
    // per array slot in order.
    this.expr = new ExpressionImpl(null, model, value);
  }

  public Expression getValue() {
    return expr;
  }

  public Action getAction() {
    return action;
  }

  public Object accept(ModelVisitor vis, Object data) {
    return vis.visit(this, data);
  }

  public String getName() {
    return super.getName();
  }
}
