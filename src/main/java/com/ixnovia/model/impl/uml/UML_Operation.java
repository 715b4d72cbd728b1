/*
 * Operation feature that adds a specification string, returned unchanged, and dispatches visitors
 * to their Operation overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Operation;

public class UML_Operation extends UML_BehavioralFeature implements Operation {
	/**
	 * Null unless set; no parsing happens here.
	 */
	public String specification;

	public UML_Operation(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public String getSpecification() {
		return specification;
	}

}
