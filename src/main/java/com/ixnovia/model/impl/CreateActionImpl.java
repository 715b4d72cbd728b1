package com.ixnovia.model.impl;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.CreateAction;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.ObjectSetExpression;

/**
 * A CreateAction represents the action of creating an object which satisfies
 * a given classifier with respect to arguments.
 *
 */
public class CreateActionImpl extends ActionImpl implements CreateAction {
  private Classifier instantiation;

  /**
   * Every field is null, including the model and the target passed to the wrapped target
   * expression.
   */
  public CreateActionImpl() {
    this(null, null,null,null,null);
  }

  public CreateActionImpl(String id, Model model, ObjectSetExpression target, Object[] args, Classifier instantiation) {
    super(id, model, target, args);
    // Every create action gets the fixed name "<constructor>" whatever id it was given.
    this.setName("<constructor>");
    this.instantiation = instantiation;
  }

  public Classifier getInstantiation() {
    return instantiation;
  }

  public Object accept(ModelVisitor vis, Object data) {
    return vis.visit(this, data);
  }
}
