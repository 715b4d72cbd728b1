package com.ixnovia.model.impl;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Action;
import com.ixnovia.model.ActionExpression;
import com.ixnovia.model.Argument;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.ObjectSetExpression;

import java.io.InputStream;

/**
 * The interpretation is that the associate effect represents the form
 * of a procedure for communicating with a set of objects to affect
 * changes to the current configuration.  Transitions directly
 * conditionalize to an effect an action sending signals to trigger
 * receiving state machines.
 *
 */
public class ActionImpl extends ModelElementImpl implements Action {
  protected ObjectSetExpression target;
  protected Argument[] actual;
  protected InputStream input;
  protected ActionExpression script;

  /**
   * A null actualArgs is treated as no arguments, so getActualArguments never returns null from
   * this constructor.
   */
  public ActionImpl(String id, Model model,Object target, Object[] actualArgs) {
    super(id, model);
    // The target is always wrapped, even when null, so getTarget never returns null from this
    // constructor.
    this.target = new ObjectSetExpressionImpl(null,model,target);
    if(actualArgs ==null) {
      actualArgs = new Object[0];
    }
    actual = new Argument[actualArgs.length];
    for (int i = 0; i < actualArgs.length; i++) {
      Object actualArg = actualArgs[i];
      // Each raw value becomes an Argument owned by this action, keeping the order of actualArgs.
      actual[i] = new ArgumentImpl(null, model, this, actualArg);
    }
  }

  public ObjectSetExpression getTarget() {
    return target;
  }

  public Argument[] getActualArguments() {
    return actual;
  }

  public Object accept(ModelVisitor vis,Object data) {
    return vis.visit(this,data);
  }

  public ActionExpression getScript() {
    return script;
  }

  /**
   * Results keep argument order; each argument's expression is evaluated against the given
   * context, so res[i] matches actual[i].
   */
  public Object[] evaluateArguments(NameRegister context) {
    Object[] res = new Object[actual.length];
    for (int i = 0; i < actual.length; i++) {
      Argument arg = actual[i];
      res[i] = arg.getValue().evaluate(context);
    }
    return res;
  }
}
