/*
 * Namespace owning a feature list that is a public field filled from outside, and that getFeature
 * exposes as a typed array copy. Any entry that is not a Feature makes getFeature throw
 * ArrayStoreException.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.Feature;
import com.ixnovia.model.ModelVisitor;

import java.util.ArrayList;
import java.util.List;

public class UML_Classifier extends UML_Namespace implements Classifier {
	public List feature = new ArrayList();
	
	public UML_Classifier(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	
	public Feature[] getFeature() {
		return (Feature[]) feature.toArray(new Feature[feature.size()]);
	}
	
}
