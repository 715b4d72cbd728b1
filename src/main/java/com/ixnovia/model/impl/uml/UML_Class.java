package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * This class's own feature list refers to the one in UML_Classifier, so getFeatures and getFeature
 * read the same list.
 */
public class UML_Class extends UML_Classifier implements com.ixnovia.model.Class {
	public List feature = super.feature;
	
	public UML_Class(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Feature[] getFeatures() {
		return (Feature[]) feature.toArray(new Feature[feature.size()]);
	}
}
