/*
 * Feature of a classifier that keeps its owner and owner scope in public fields. The scope is
 * stored as text and converted by Scope.get on every call to getOwnerScope.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.Feature;
import com.ixnovia.model.ModelVisitor;

public class UML_Feature extends UML_ModelElement implements Feature {
	/**
	 * @element.tag direct  = "classifier"
	 */
	public Classifier owner;
	public String ownerScope;
	public UML_Feature(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Classifier getOwner() {
		return owner;
	}
	public Scope getOwnerScope() {
		return Scope.get(ownerScope);
	}

}
