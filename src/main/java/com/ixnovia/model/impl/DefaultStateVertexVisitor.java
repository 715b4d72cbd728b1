/*
 * Implements each of its six vertex cases by returning data unchanged, so subclasses override only
 * the vertex kinds they need.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.FinalState;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.SimpleState;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.SynchState;

/**
 * A DefaultStateVertexVisitor simply returns its second argument.
 *
 */
public class DefaultStateVertexVisitor implements StateVertexVisitor{
  /**
   * AbstractStateVisitor supplies only the Pseudostate and SynchState cases and leaves the rest
   * abstract. This class, by contrast, is concrete and can be used as it stands.
   */
  public Object visit(State state, Object data) {
    return data;
  }

  public Object visit(Pseudostate pseudostate, Object data) {
    return data;
  }

  public Object visit(SynchState synchState, Object data) {
    return data;
  }

  public Object visit(SimpleState simpleState, Object data) {
    return data;
  }

  public Object visit(CompositeState compositeState, Object data) {
    return data;
  }

  public Object visit(FinalState finalState, Object data) {
    return data;
  }
}
