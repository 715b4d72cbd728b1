/*
 * Expression subtype used for action scripts; it inherits body storage and rscript evaluation from
 * UML_Expression and only changes visitor dispatch.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ActionExpression;
import com.ixnovia.model.ModelVisitor;

public class UML_ActionExpression extends UML_Expression implements ActionExpression {
	public UML_ActionExpression(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

}
