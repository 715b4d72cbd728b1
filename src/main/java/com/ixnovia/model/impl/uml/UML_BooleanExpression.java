/*
 * Expression subtype for boolean conditions, such as a guard's; evaluation and body storage come
 * unchanged from UML_Expression.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.BooleanExpression;
import com.ixnovia.model.ModelVisitor;

public class UML_BooleanExpression extends UML_Expression implements BooleanExpression {
	public UML_BooleanExpression(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
}
