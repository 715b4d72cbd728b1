/*
 * Synch state vertex whose bound is stored as a string and parsed on each read.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.SynchState;

public class UML_SynchState extends UML_StateVertex implements SynchState {
	   public String bound;

	   public UML_SynchState(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public Object accept(StateVertexVisitor v, Object data) {
		   return v.visit(this, data);
	   }

	   public int getBound() {
		   // Integer.valueOf throws NumberFormatException when bound is null or not a decimal
		   // integer; "2" gives 2.
		   return Integer.valueOf(bound).intValue();
	   }

	   public String toString() {
		   // Prints class=SyncState, so a vertex named J with id x gives "J(id=x,
		   // class=SyncState)".
		   return getName() + "(id=" + getId() + ", class=SyncState)";
	   }
}
