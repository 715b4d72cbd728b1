/*
 * Base visitor over state vertices: each real state kind goes to the stateVisited hook, which by
 * default returns the data unchanged, while pseudostates and synch states yield the NOT_FOUND
 * sentinel. For composite states the recursion mode decides whether the children, walked by
 * acceptChildren, are visited before the parent, after it, or not at all.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.FinalState;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.SimpleState;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.SynchState;

public class StateVisitor implements StateVertexVisitor {
	
	public static final int NO_RECURSION = 0;
	public static final int PREORDER = 1;
	public static final int POSTORDER = 2;
	
	public static final Object NOT_FOUND = new Object();
	
	private int recursionType;
	
	public StateVisitor() {
		this(NO_RECURSION);
	}
	public StateVisitor(int rtype) {
		recursionType = rtype;
	}
	public Object visit(State s, Object data) {
		return stateVisited(s, data);
	}
	public Object visit(Pseudostate s, Object data) {
		return NOT_FOUND;
	}
	public Object visit(SynchState s, Object data) {
		return NOT_FOUND;
	}
	public Object visit(SimpleState s, Object data) {
		return stateVisited(s, data);
	}
	/**
	 * PREORDER passes the parent's result into the children, and POSTORDER passes the children's
	 * combined result to the parent. Any mode value other than 1 or 2 behaves like NO_RECURSION
	 * and skips the children.
	 */
	public Object visit(CompositeState s, Object data) {
		if (recursionType == PREORDER) {
			return s.acceptChildren(this, stateVisited(s, data));
		} else if (recursionType == POSTORDER) {
			return stateVisited(s, s.acceptChildren(this, data));
		} else {
			return stateVisited(s, data);
		}
	}
	public Object visit(FinalState s, Object data) {
		return stateVisited(s, data);
	}
	
	protected Object stateVisited(State s, Object data) {
		return data;
	}
}
