/*
 * Multiplicity range that stores its bounds as strings and parses them to long on every read.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.MultiplicityRange;

public class UML_MultiplicityRange extends UML_Element implements
			MultiplicityRange {
	public String lower, upper;

	public UML_MultiplicityRange(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	/**
	 * Long.valueOf throws NumberFormatException when lower is null or not a decimal number; "3"
	 * yields 3.
	 */
	public long getLower() {
		return Long.valueOf(lower).longValue();
	}

	public long getUpper() {
		return Long.valueOf(upper).longValue();
	}

}
