/*
 * Holds a fixed value given at construction and returns it from evaluate whatever the name
 * register holds; language and body are always null.
 */
package com.ixnovia.model.impl;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Expression;
import com.ixnovia.model.Model;

public class ExpressionImpl extends ModelElementImpl implements Expression {
	private Object value;
	public ExpressionImpl(String id, Model model, Object value) {
		super(id, model);
		this.value = value;
	}
	public String getLanguage() {
		return null;
	}

	public String getBody() {
		return null;
	}

	public Object evaluate(NameRegister context) {
		return value;
	}

}
