/*
 * Pseudostate vertex whose kind is stored as a string and resolved through PseudostateKind each
 * time it is used. It dispatches both model and state-vertex visitors, and acceptKind lets a
 * visitor branch on the kind with this pseudostate passed along.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.PseudostateKind;
import com.ixnovia.model.StateVertexVisitor;

public class UML_Pseudostate extends UML_StateVertex implements Pseudostate {
	public String kind;

	public UML_Pseudostate(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public Object accept(StateVertexVisitor v, Object data) {
		return v.visit(this, data);
	}

	public PseudostateKind getKind() {
		return PseudostateKind.getKind(kind);
	}

	/**
	 * Resolves the kind first, then hands the kind this vertex and data so the kind-specific
	 * visitor method runs.
	 */
	public Object acceptKind(PseudostateKind.Visitor vis, Object data) {
		return getKind().accept(vis, this, data);
	}

	public String toString() {
		return getName() + "(id=" + getId() + ", class=Pseudostate, kind=" + getKind() + ")";
	}

}
