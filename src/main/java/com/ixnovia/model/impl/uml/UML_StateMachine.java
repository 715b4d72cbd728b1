/*
 * State machine element holding its context, its top state and the list of its transitions.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.State;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.Transition;

import java.util.ArrayList;
import java.util.List;

public class UML_StateMachine extends UML_ModelElement implements StateMachine {
	public ModelElement context;
	/**
	 * Declared as State, but getTop casts it, so a top that is not a CompositeState makes getTop
	 * throw ClassCastException.
	 */
	public State top;
	public List transitions = new ArrayList();

	   public UML_StateMachine(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public CompositeState getTop() {
		   return (CompositeState) top;
	   }

	   public Transition[] getTransitions() {
		   // Returns a new array on each call, so changes to the array do not touch the list.
		   return (Transition[]) transitions.toArray(new Transition[transitions.size()]);
	   }

	   public ModelElement getContext() {
		   return context;
	   }

}
