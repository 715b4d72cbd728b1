/*
 * Object-set variant of ExpressionImpl that adds no behaviour, so evaluate returns the value
 * passed to the constructor.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Model;
import com.ixnovia.model.ObjectSetExpression;

public class ObjectSetExpressionImpl extends ExpressionImpl implements ObjectSetExpression {

	public ObjectSetExpressionImpl(String id, Model model, Object value) {
		super(id, model, value);
	}

}
