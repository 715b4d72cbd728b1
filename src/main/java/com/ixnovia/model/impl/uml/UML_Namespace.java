/*
 * Namespace element owning an ordered list of model elements, with lookup by name path through
 * nested namespaces. acceptChildren threads one data value through each owned element's visitor
 * call. getElementFromHierarchy considers connected elements only and descends one namespace per
 * path token.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Element;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Namespace;
import com.ixnovia.model.Reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class UML_Namespace extends UML_ModelElement implements Namespace {
	public List ownedElement = new ArrayList();

	public UML_Namespace(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public ModelElement[] getOwnedElements() {
		return (ModelElement[]) ownedElement.toArray(new ModelElement[ownedElement.size()]);
	}

	public ModelElement[] getOwnedConnectedElements() {
		List validElems = new ArrayList<Element>();
		Element e;
		for (Iterator iterator= ownedElement.iterator(); iterator.hasNext(); ) {
			e= (Element) iterator.next();
			// Unconnected references are dropped; every other owned element is kept in its
			// original order.
			if(e instanceof Reference && !((Reference)e).isConnected())
				continue;
			validElems.add(e);
		}
		return (ModelElement[]) validElems.toArray(new ModelElement[validElems.size()]);
	}

	/**
	 * Each child's return value becomes the next child's data, so the result is what the last
	 * child returned, or the input data when nothing is owned.
	 */
	public Object acceptChildren(ModelVisitor vis, Object data) {
		ModelElement[] owned = getOwnedElements();
		for(int i = 0; i < owned.length; ++i) {
			ModelElement element = owned[i];
			data = element.accept(vis, data);
		}

		return data;
	}

	public void setOwnedElements(ModelElement[] owned) {
		// Arrays.asList gives a fixed-size list backed by the array, so later adds to ownedElement
		// throw UnsupportedOperationException.
		this.ownedElement = Arrays.asList(owned);
	}

	/**
	 * For path "a.b.C" with delim '.', finds connected element a here and descends into it if it
	 * is a Namespace, does the same for b, and returns element C only if metaClass accepts it; an
	 * unmatched name or a wrong type yields null.
	 */
	public Element getElementFromHierarchy(String path, char delim, Class metaClass) {
		StringTokenizer st = new StringTokenizer(path, delim+"");
		Namespace ns = this;
		while(st.hasMoreTokens()) {
			String name= st.nextToken();
			ModelElement[] elems = ns.getOwnedConnectedElements();
			for(int i = 0; i < elems.length; i++) {
				ModelElement elem = elems[i];
				if(!name.equals(elem.getName())) {
					if(i == elems.length-1)
						return null;
				}
				else {
					if(st.hasMoreTokens()) {
						if(elem instanceof Namespace) {
							ns = (Namespace)elem;
							break;//next token
						}
						else if(i == elems.length-1)
							return null;
					}
					else
						if(metaClass.isInstance(elem)) {
							return elem;
						}
				}
			}
		}
		return null;
	}

}
