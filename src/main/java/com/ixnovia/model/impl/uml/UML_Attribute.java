/*
 * Structural feature that adds an initial-value expression, held in a public field assigned from
 * outside and returned unevaluated by getInitialValue.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Attribute;
import com.ixnovia.model.Expression;
import com.ixnovia.model.ModelVisitor;

public class UML_Attribute extends UML_StructuralFeature implements Attribute {
	public Expression initialValue;
	
	public UML_Attribute(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Expression getInitialValue() {
		return initialValue;
	}
}
