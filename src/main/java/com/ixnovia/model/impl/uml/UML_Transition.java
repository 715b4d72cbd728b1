/*
 * Transition element linking a source and a target vertex, with an optional trigger, guard and
 * effect. The least common ancestor composite state of its two ends is computed on demand.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Action;
import com.ixnovia.model.CompositeState;
import com.ixnovia.model.Event;
import com.ixnovia.model.Guard;
import com.ixnovia.model.LCA;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;

public class UML_Transition extends UML_ModelElement implements Transition {
   public StateVertex source, target;
	   public Guard guard;
	   public Event trigger;
	   public Action effect;
	   public StateMachine stateMachine;
	   /**
	    * Cache for getLCA, null until first computed.
	    */
	   private CompositeState lca;
	   public UML_Transition(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public StateVertex getSource() {
		   return source;
	   }

	   public StateVertex getTarget() {
		   return target;
	   }

	   public Event getTrigger() {
		   return trigger;
	   }

	   public Guard getGuard() {
		   return guard;
	   }

	   public Action getEffect() {
		   return effect;
	   }

	   public StateMachine getStateMachine() {
		   return stateMachine;
	   }

	   /**
	    * Computes LCA.getLCA over source and target on the first call and reuses the result, so
	    * set source and target first, because a cached result is not refreshed. A null result is
	    * recomputed on each call.
	    */
	   public CompositeState getLCA() {
		   if(lca == null)
			   lca = LCA.getLCA(new StateVertex[]{getSource(), getTarget()});
		   return lca;
	   }
}
