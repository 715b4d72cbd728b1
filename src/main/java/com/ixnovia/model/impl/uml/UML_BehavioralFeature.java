/*
 * Behavioral feature whose query flag and parameter list are public fields filled from outside.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.BehavioralFeature;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Parameter;

import java.util.ArrayList;
import java.util.List;

public class UML_BehavioralFeature extends UML_Feature implements BehavioralFeature {
	/**
	 * Kept as text; Boolean.valueOf counts only "true", in any case, as true, so null or any other
	 * text means false.
	 */
	public String isQuery;
	public List parameter = new ArrayList();
	
	public UML_BehavioralFeature(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public boolean isQuery() {
		return Boolean.valueOf(isQuery).booleanValue();
	}
	public Parameter[] getParameters() {
		return (Parameter[]) parameter.toArray(new Parameter[parameter.size()]);
	}

}
