/*
 * Event tied to an operation. The field accepts any Operation, but setOperation takes only
 * UML_Operation, so other implementations can be set only by assigning the public field.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.CallEvent;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Operation;

public class UML_CallEvent extends UML_Event implements CallEvent {
	public Operation operation;
	public UML_CallEvent(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Operation getOperation() {
		return operation;
	}
	public void setOperation(UML_Operation operation) {
		this.operation = operation;
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
}
