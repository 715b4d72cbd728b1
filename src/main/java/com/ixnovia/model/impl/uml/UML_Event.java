/*
 * Event carrying a parameter list. setParameters replaces the list with an Arrays.asList view
 * backed by the given array, so later writes to that array show through, and adding or removing
 * entries throws UnsupportedOperationException.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Event;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UML_Event extends UML_ModelElement implements Event {
	public List params = new ArrayList();
	public UML_Event(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	public Parameter[] getParameters() {
		return (Parameter[]) params.toArray(new Parameter[params.size()]);
	}
	public void setParameters(Parameter[] params) {
		this.params = Arrays.asList(params);
	}
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
}
