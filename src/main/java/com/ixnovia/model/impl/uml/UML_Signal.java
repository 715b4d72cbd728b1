/*
 * Signal is a classifier with nothing added beyond dispatching visitors to the Signal overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Signal;

public class UML_Signal extends UML_Classifier implements Signal {
	public UML_Signal(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

}
