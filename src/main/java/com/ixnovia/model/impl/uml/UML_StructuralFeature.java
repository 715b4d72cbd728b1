/*
 * Structural feature holding its type, its multiplicity and three string settings that are
 * converted to their kind objects each time they are read.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Classifier;
import com.ixnovia.model.Feature;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Multiplicity;
import com.ixnovia.model.StructuralFeature;

public class UML_StructuralFeature extends UML_Feature implements
			StructuralFeature {
	   public Classifier type;
	   /**
	    * Raw values are kept as given; getOrdering, getTargetScope and getChangeability pass them
	    * to the matching get lookup on every call, with no caching.
	    */
	   public String ordering, targetScope, changeability;
	   public Multiplicity multiplicity;
	   public UML_StructuralFeature(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   public Classifier getType() {
		   return type;
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public OrderingKind getOrdering() {
		   return StructuralFeature.OrderingKind.get(ordering);
	   }

	   public Multiplicity getMultiplicity() {
		   return multiplicity;
	   }

	   public Feature.Scope getTargetScope() {
		   return Feature.Scope.get(targetScope);
	   }

	   public ChangeableKind getChangeability() {
		   return StructuralFeature.ChangeableKind.get(changeability);
	   }
}
