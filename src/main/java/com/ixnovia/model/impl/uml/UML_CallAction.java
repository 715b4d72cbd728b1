/*
 * Action that names the operation it invokes in a public field; target, arguments and argument
 * evaluation are inherited from UML_Action.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.CallAction;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Operation;

public class UML_CallAction extends UML_Action implements CallAction {
	public Operation operation;
	public UML_CallAction(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Operation getOperation() {
		return operation;
	}
}
