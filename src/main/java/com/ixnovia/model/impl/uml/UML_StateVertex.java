/*
 * Base for state-machine vertices that finds its own incoming and outgoing transitions, its
 * containing composite state and whether it is a machine's top. It does this by visiting every
 * element of the model and caching the results in fields. Lookups by alias read only the cached
 * lists, so the scanning getters need to run first.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.NoSuchTransition;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;
import com.ixnovia.model.impl.DefaultModelVisitor;

import java.util.ArrayList;
import java.util.List;

public abstract class UML_StateVertex extends UML_ModelElement implements StateVertex {
	   public CompositeState container;
	   public List incoming = new ArrayList();
	   public List outgoing = new ArrayList();
	   private Boolean isTop;
	   public UML_StateVertex(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   /**
	    * Scans only while the list is empty: the first call collects every transition whose source
	    * is this vertex, and a vertex with none rescans on each call.
	    */
	   public Transition[] getOutgoing() {
		   if(outgoing.isEmpty())
			   getModel().acceptAllElements(new DefaultModelVisitor() {
				   public Object visit(Transition transition, Object data) {
					   if(UML_StateVertex.this.equals(transition.getSource()))
						   outgoing.add(transition);
					   return null;
				   }
			   }, null);
		   return (Transition[]) outgoing.toArray(new Transition[outgoing.size()]);
	   }

	   /**
	    * Works like getOutgoing but matches on the transition's target.
	    */
	   public Transition[] getIncoming() {
		   if(incoming.isEmpty())
			   getModel().acceptAllElements(new DefaultModelVisitor() {
				   public Object visit(Transition transition, Object data) {
					   if(UML_StateVertex.this.equals(transition.getTarget()))
						   incoming.add(transition);
					   return null;
				   }
			   }, null);
		   return (Transition[]) incoming.toArray(new Transition[incoming.size()]);
	   }

	   /**
	    * Searches only the list as already filled; call getOutgoing first, or a transition present
	    * in the model may be reported as NoSuchTransition.
	    */
	   public Transition getOutgoingTransition(String alias) throws NoSuchTransition {
	       Transition descriptor = (Transition)this.findInCollectionByName(outgoing, alias);
	       if(descriptor == null) {
	    	   throw new NoSuchTransition(this, alias);
	       } else {
	    	   return descriptor;
	       }
	   }

	   public Transition getIncomingTransition(String alias) throws NoSuchTransition {
	       Transition descriptor = (Transition)this.findInCollectionByName(incoming, alias);
	       if(descriptor == null) {
	    	   throw new NoSuchTransition(this, alias);
	       } else {
	    	   return descriptor;
	       }
	   }

	   /**
	    * A top vertex is skipped because it has no container. Otherwise every composite state is
	    * visited, and container is set to one that lists this vertex among its subvertices; it
	    * stays null if none does.
	    */
	   public CompositeState getContainer() {
		   if(container == null && !isTop())
			   getModel().acceptAllElements(new DefaultModelVisitor() {
				   public Object visit(CompositeState cs, Object data) {
					   StateVertex[] subv = cs.getSubvertices();
					   for(int i = 0; i < subv.length; i++) {
						   StateVertex stateVertex = subv[i];
						   if(UML_StateVertex.this.equals(stateVertex)) {
							   container = cs;
							   return null;
						   }
					   }
					   return null;
				   }
			   }, null);
		   return container;
	   }

	   /**
	    * The result is cached in isTop after the first scan: TRUE when some state machine's top is
	    * this vertex, FALSE otherwise.
	    */
	   public boolean isTop() {
		   if(isTop == null) {
			   getModel().acceptAllElements(new DefaultModelVisitor() {
				   public Object visit(StateMachine sm, Object data) {
					   if(UML_StateVertex.this.equals(sm.getTop()))
						   isTop = Boolean.TRUE;
					   return data;
				   }
			   }, Boolean.FALSE);
			   if(isTop == null)
				   isTop = Boolean.FALSE;
		   }
		   return isTop.booleanValue();
	   }
}
