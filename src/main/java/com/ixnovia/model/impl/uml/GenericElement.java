/*
 * Element that stores only its id, tag name and model, and dispatches to the visitor's
 * GenericElement overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;

public class GenericElement extends UML_ModelElement {

	public GenericElement(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

}
