package com.ixnovia.model.impl;

import com.ixnovia.model.CompletionAction;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.State;

/**
 * A CompletionAction is an Action notifying an object when a state has completed.
 * Used by Model traversal components such as state engines.
 *
 */
public class CompletionActionImpl extends ActionImpl implements CompletionAction{
  private State completedState;

  /**
   * A completion action always carries zero arguments; the completed state is kept apart from
   * them.
   */
  public CompletionActionImpl(String id, Model model, Object target, State completed) {
    super(id, model,target,new Object[0]);
    completedState = completed;
  }

  public Object accept(ModelVisitor vis,Object data) {
    return vis.visit(this,data);
  }

  public State getCompletedState() {
    return completedState;
  }
}
