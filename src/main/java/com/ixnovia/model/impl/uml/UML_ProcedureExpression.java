/*
 * Expression subtype that adds only the ProcedureExpression type and inherits everything else from
 * UML_Expression.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ProcedureExpression;

public class UML_ProcedureExpression extends UML_Expression implements ProcedureExpression {

	public UML_ProcedureExpression(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

}
