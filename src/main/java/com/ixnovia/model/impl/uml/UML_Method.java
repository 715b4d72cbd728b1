/*
 * Method element realising an operation. specification points to that Operation and body holds its
 * procedure expression; both are public fields read through getSpecification and getBody.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Method;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Operation;
import com.ixnovia.model.ProcedureExpression;

public class UML_Method extends UML_BehavioralFeature implements Method {
	public Operation  specification;
	public ProcedureExpression body;
	public UML_Method(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Operation getSpecification() {
		return specification;
	}
	public ProcedureExpression getBody() {
		return body;
	}
}
