/*
 * Multiplicity element whose range is a public field returned as is; visitors reach their
 * Multiplicity overload of visit.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Multiplicity;
import com.ixnovia.model.MultiplicityRange;

public class UML_Multiplicity extends UML_Element implements Multiplicity {
	/**
	 * Null until assigned, and getRange then returns null.
	 */
	public MultiplicityRange range;

	public UML_Multiplicity(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public MultiplicityRange getRange() {
		return range;
	}
}
