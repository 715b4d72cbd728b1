/*
 * Argument element linking a value expression to an action. Both links are public fields set from
 * outside, and UML_Action.evaluateArguments evaluates the value.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Action;
import com.ixnovia.model.Argument;
import com.ixnovia.model.Expression;
import com.ixnovia.model.ModelVisitor;

public class UML_Argument extends UML_ModelElement implements Argument {
	public Expression value;
	public Action action;
	
	public UML_Argument(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Expression getValue() {
		return value;
	}
	public Action getAction() {
		return action;
	}
}
