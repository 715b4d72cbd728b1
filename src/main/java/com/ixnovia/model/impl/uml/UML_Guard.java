/*
 * Guard linking a boolean expression to its transition through public fields. It evaluates nothing
 * itself, so a caller evaluates the condition by calling evaluate on the expression from
 * getExpression.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.BooleanExpression;
import com.ixnovia.model.Guard;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Transition;

public class UML_Guard extends UML_ModelElement implements Guard {
	public BooleanExpression expression;
	public Transition transition;
	public UML_Guard(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public BooleanExpression getExpression() {
		return expression;
	}
	public Transition getTransition() {
		return transition;
	}
}
