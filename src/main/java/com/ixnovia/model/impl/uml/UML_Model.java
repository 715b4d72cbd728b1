/*
 * Root package that is also the id-to-element registry, which UML_Element constructors fill
 * through addElement. getElement, counts and acceptAllElements read that map; acceptAllElements
 * threads data through the elements in HashMap order, which is unspecified.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Element;
import com.ixnovia.model.ModelVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UML_Model extends UML_Package implements UML_ModelI {
	Map elements = new HashMap();
	
	public UML_Model(UML_ModelI model, String id, String tagName) {
		// The model argument is ignored. Passing null makes UML_Element use this object as its own
		// model and skip registration, because the elements map is only initialized after the
		// super call.
		super(null, id, tagName);
		// the model registers itself among its elements
		addElement(id, this);
	}
	public UML_Model() {
		super(null, null, "UML:Model");
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	public Element getElement(String id) {
		return (Element) elements.get(id);
	}
	public Object acceptAllElements(ModelVisitor vis, Object data) {
		for (Iterator iterator = elements.values().iterator(); iterator.hasNext(); ) {
			Element element = (Element) iterator.next();
			data = element.accept(vis, data);
		}
		return data;
	}
	public void addElement(String id, Object elem) {
		// A repeated id replaces the earlier element, and HashMap accepts a null id.
		elements.put(id, elem);
	}
	public int getElementsCount() {
		return elements.size();
	}
	/**
	 * Sets the id and registers the model under it.
	 */
	public void setId(String id) {
		this.id = id;
		addElement(id, this);
	}
	public Element[] getAllElements() {
		Collection elems = elements.values();
		return (Element[]) elems.toArray(new Element[elems.size()]);
	}
}
