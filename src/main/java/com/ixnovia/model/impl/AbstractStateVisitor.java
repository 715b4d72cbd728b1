package com.ixnovia.model.impl;

import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.SynchState;

/**
 *
 * A StateVertex visitor that simply returns its second argument.
 */
public abstract class AbstractStateVisitor implements StateVertexVisitor {
  /**
   * Both methods hand data back unchanged, so subclasses only override the vertex kinds they care
   * about.
   */
  public Object visit(Pseudostate pseudostate, Object data) {
    return data;
  }

  public Object visit(SynchState synchState, Object data) {
    return data;
  }
}
