/*
 * Abstract base for generalizable model elements; it adds nothing beyond the UML_ModelElement
 * constructor.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.GeneralizableElement;

public abstract class UML_GeneralizableElement extends UML_ModelElement implements GeneralizableElement {
	public UML_GeneralizableElement(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
}
