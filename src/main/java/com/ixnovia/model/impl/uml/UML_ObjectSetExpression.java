/*
 * Expression that resolves to an Active object, either the evaluation context's "this" entry or
 * one looked up through its session.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.active.Active;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.ObjectSetExpression;

public class UML_ObjectSetExpression extends UML_Expression implements
			ObjectSetExpression {
	public UML_ObjectSetExpression(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	/**
	 * With no "this" in the context the result is null, and an empty or null body yields "this"
	 * itself. Otherwise the superclass evaluates the body, and the string form of that result is
	 * the id passed to the session lookup. Register and lookup failures are rethrown unchecked.
	 */
	public Object evaluate(NameRegister context) {
		try {
			Active a = null;
			if(!context.has("this")) {
				return null;
			} else {
				a = (Active) context.get("this");
				if(body == null || "".equals(body))
					return a;
				else {
					Object id = super.evaluate(context);
					return a.getSession().getActive(id.toString());
				}
			}
		}
		catch(NameRegisterException e) {
			throw new RuntimeException(e);
		}
		catch(NoSuchActiveException e) {
			throw new RuntimeException(e);
		}
	}
}
