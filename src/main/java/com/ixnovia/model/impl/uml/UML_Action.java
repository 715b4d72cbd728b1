/*
 * Action element whose target, arguments and script are filled in through public fields.
 * evaluateArguments turns the argument list into runtime values by evaluating each argument's
 * value expression in a given name register.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Action;
import com.ixnovia.model.ActionExpression;
import com.ixnovia.model.Argument;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.ObjectSetExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UML_Action extends UML_ModelElement implements Action {
	public ObjectSetExpression target;
	/**
	 * Holds Argument objects; getActualArguments and evaluateArguments cast every entry, so an
	 * entry of another type causes an exception.
	 */
	public List actualArgument = new ArrayList();
	public ActionExpression script;
	
	public UML_Action(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public ObjectSetExpression getTarget() {
		return target;
	}
	public Argument[] getActualArguments() {
		return (Argument[]) actualArgument.toArray(new Argument[actualArgument.size()]);
	}
	public ActionExpression getScript() {
		return script;
	}
	
	/**
	 * Evaluates the value expression of every actual argument, in order.
	 * @param context name register the expressions are evaluated in
	 */
	public Object[] evaluateArguments(NameRegister context) {
		// One slot per argument, so an empty list yields an empty array, and three arguments give
		// res[0..2].
		Object[] res = new Object[actualArgument.size()];
		int i = 0;
		for (Iterator iterator = actualArgument.iterator(); iterator.hasNext(); i++) {
			Argument arg = (Argument) iterator.next();
			// An argument without a value expression causes NullPointerException here.
			res[i] = arg.getValue().evaluate(context);
		}
		return res;
	}

}
