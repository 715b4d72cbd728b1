package com.ixnovia.model.impl.uml;

import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.Element;
import com.ixnovia.model.Extension;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;

import java.util.Collection;

/**
 * @element.tag name = "ModelElement"
 * @element.tag name = "Feature.ownerScope"
 * @element.tag name = "Operation.isQuery"
 * @element.tag name = "State.isSpecification"
 * @element.tag name = "CompositeState.isConcurrent"
 * @element.tag name = "StructuralFeature.changeability"
 * @element.tag name = "StructuralFeature.ownerScope"
 * @element.tag name = "State.area"
 * @element.tag name = "State.container"
 * @element.tag name = "Pseudostate.kind"
 * @element.tag name = "ActionExpression.script"
 * @element.tag name = "State.initial"
 */
public abstract class UML_Element extends AnnotatedImpl implements Element, XMIElement {

	private final Model model;
	/**
	 * @element.tag direct = "attribute"
	 */
	protected String id;
	private final String tagName;
	private Extension ext;
	
	/**
	 * Elements with an id register in their model while the superclass constructor is running,
	 * before subclass fields are set.
	 */
	public UML_Element(UML_ModelI model, String id, String tagName) {
		// an element without a model is the model itself
		if (model == null) {
			// The cast throws ClassCastException unless this subclass implements Model.
			this.model = (Model) this;
		} else {
			this.model = (Model)model;
		}
		this.id = id;
		this.tagName = tagName;
		// Elements with no id, and the model itself, are not registered here.
		if (id != null && model != null) {
			model.addElement(id, this);
		}
	}
	public String getId() {
		return id;
	}

	public String getXMITagName() {
		return tagName;
	}

	public Model getModel() {
		return model;
	}
	
	public abstract Object accept(ModelVisitor v, Object data);
	
	public Extension getExtension() {
		return ext;
	}
	public boolean isReference() {
		return false;
	}
	public void setExtension(Extension extension) {
		ext = extension;
	}
	public String getName() {
		return null;
	}
	public String getDescription() {
		return null;
	}
	public Collection getFeature(String feature) {
		return null;
	}
	public void setFeature(String feature, Object value) {
	}
	/**
	 * Compares by id only; throws if obj is not an Element or this id is null.
	 */
	public boolean equals(Object obj) {
		return getId().equals(((Element)obj).getId());
	}
	/**
	 * Matches equals, and likewise throws NullPointerException when the id is null.
	 */
	public int hashCode() {
		return getId().hashCode();
	}
	public String toString() {
		return getName();
	}
	/**
	 * Returns this if it is an instance of cls, otherwise null.
	 */
	public Object narrow(Class cls) {
		if (cls.isInstance(this)) {
			return this;
		} else {
			return null;
		}
	}
}
