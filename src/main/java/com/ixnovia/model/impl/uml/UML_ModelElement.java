/*
 * Base for named model elements: each carries a name, a comment created with the owning model, an
 * optional namespace and a map of named feature lists kept in insertion order. setFeature appends
 * values to a per-name list, and getFeature reads that list back. Subclasses supply visitor
 * dispatch and use the two linear lookup helpers to find members by id or by name.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.active.Registry;
import com.ixnovia.model.Comment;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Namespace;
import com.ixnovia.model.impl.CommentImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class UML_ModelElement extends UML_Element implements ModelElement {
	public String name = "";
	public Comment comment;
	public Namespace namespace;
	/**
	 * Each key maps to an ArrayList created on the first setFeature for that key; the
	 * LinkedHashMap keeps keys in the order they were first added.
	 */
	private final Map features = new LinkedHashMap();

	public UML_ModelElement(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
		comment = new CommentImpl(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	/**
	 * Needs a non-null comment; the constructor supplies a new CommentImpl, so this works unless
	 * setComment(null) has been called.
	 */
	public String getDescription() {
		return comment.getBody();
	}

	public Registry getRegistry() {
		return null;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public Comment getComment() {
		return comment;
	}

	/**
	 * Returns null for a key never passed to setFeature, not an empty collection.
	 */
	public Collection getFeature(String feature) {
		return (Collection) features.get(feature);

	}

	/**
	 * Appends rather than replaces: setFeature("x", a) then setFeature("x", b) leaves
	 * getFeature("x") holding [a, b].
	 */
	public void setFeature(String feature, Object value) {
		Collection fcol = (Collection) features.get(feature);
		if(fcol == null) {
			fcol = new ArrayList();
			features.put(feature, fcol);
		}
		fcol.add(value);
	}

	public abstract Object accept(ModelVisitor v, Object data);

	/**
	 * Linear scan returning the first match, or null; each item must be a ModelElement or the cast
	 * throws, and id must be non-null.
	 */
	protected ModelElement findInCollectionByID(Collection col, String id) {
		for(Iterator iterator = col.iterator(); iterator.hasNext();) {
			ModelElement element = (ModelElement) iterator.next();
			if(id.equals(element.getId()))
				return element;
		}
		return null;
	}

	protected ModelElement findInCollectionByName(Collection col, String name) {
		for(Iterator iterator = col.iterator(); iterator.hasNext();) {
			ModelElement element = (ModelElement) iterator.next();
			if(name.equals(element.getName()))
				return element;
		}
		return null;

	}

}
