/*
 * State with no additions beyond visitor dispatch for both model and state-vertex visitors and a
 * toString that names the class.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.SimpleState;
import com.ixnovia.model.StateVertexVisitor;

public class UML_SimpleState extends UML_State implements SimpleState {
	   public UML_SimpleState(UML_ModelI model, String id, String tagName) {
		   super(model, id, tagName);
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public Object accept(StateVertexVisitor v, Object data) {
		   return v.visit(this, data);
	   }

	   /**
	    * A state named Idle with id s1 prints "Idle(id=s1, class=SimpleState)".
	    */
	   public String toString() {
		   return getName() + "(id=" + getId() + ", class=SimpleState)";
	   }

}
