/*
 * Final state that dispatches to the FinalState overloads of both visitor kinds and falls back to
 * a default name.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.FinalState;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.StateVertexVisitor;

public class UML_FinalState extends UML_State implements FinalState {
	public UML_FinalState(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public Object accept(StateVertexVisitor v, Object data) {
		return v.visit(this, data);
	}

	public String getName() {
		String n = super.getName();
		// A null or empty inherited name becomes "final", which toString then also shows.
		if (n == null || "".equals(n)) {
			return "final";
		} else {
			return n;
		}
	}
	public String toString() {
		return getName() + "(id=" + getId() + ", class=FinalState)";
	}
}
