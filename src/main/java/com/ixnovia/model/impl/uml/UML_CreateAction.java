/*
 * Action that names the classifier to instantiate in a public field; everything else, including
 * argument evaluation, is inherited from UML_Action.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.CreateAction;
import com.ixnovia.model.ModelVisitor;

public class UML_CreateAction extends UML_Action implements CreateAction {
	public Classifier instantiation;
	public UML_CreateAction(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Classifier getInstantiation() {
		return instantiation;
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
}
