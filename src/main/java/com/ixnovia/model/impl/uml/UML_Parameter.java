/*
 * Parameter element holding its kind as a string, mapped to a Parameter.Kind on each getKind call,
 * and its type as a Classifier.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Parameter;

public class UML_Parameter extends UML_ModelElement implements Parameter {
	public String kind;
	public Classifier type;

	public UML_Parameter(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public Kind getKind() {
		return Parameter.Kind.get(kind);
	}

	public Classifier getType() {
		return type;
	}

	/**
	 * Always throws, so callers cannot get a default value from this element.
	 */
	public String getDefaultValue() {
		throw new UnsupportedOperationException();
	}

}
