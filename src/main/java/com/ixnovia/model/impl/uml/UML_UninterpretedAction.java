/*
 * Action that adds only visitor dispatch to the UninterpretedAction overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.UninterpretedAction;

public class UML_UninterpretedAction extends UML_Action implements UninterpretedAction {

	public UML_UninterpretedAction(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

}
