/*
 * State containing subvertices, held in a public list. acceptChildren threads a visitor's data
 * through that list in order, which StateVisitor uses for pre- and post-order walks. Lookups by
 * name or by id search the same list through inherited helpers.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.StateVertexVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UML_CompositeState extends UML_State implements CompositeState {
	public List subvertex = new ArrayList();
	public String isConcurrent;
	
	public UML_CompositeState(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}
	
	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}
	
	public Object accept(StateVertexVisitor v, Object data) {
		return v.visit(this, data);
	}
	/**
	 * Each vertex receives the previous vertex's result: with children A and B, A gets data and B
	 * gets A's result. With no children, the input data comes back.
	 */
	public Object acceptChildren(StateVertexVisitor v, Object data) {
		for (Iterator iterator = subvertex.iterator(); iterator.hasNext(); ) {
			StateVertex vertex = (StateVertex) iterator.next();
			data = vertex.accept(v, data);
		}
		return data;
	}
	/**
	 * Entries that are not vertices are skipped here, whereas acceptChildren casts every entry.
	 */
	public StateVertex[] getSubvertices() {
		List sv = new ArrayList();
		for (Iterator iterator = subvertex.iterator(); iterator.hasNext();) {
			Object subv = iterator.next();
			if (subv instanceof StateVertex) {
				sv.add(subv);
			}
		}
		return (StateVertex[]) sv.toArray(new StateVertex[sv.size()]);
	}
	public StateVertex getVertexByName(String name) {
		return (StateVertex) findInCollectionByName(subvertex, name);
	}
	public StateVertex getVertexById(String id) {
		return (StateVertex) findInCollectionByID(subvertex, id);
	}
	public boolean isConcurrent() {
		// Only "true", in any case, counts as concurrent; null yields false.
		return Boolean.valueOf(isConcurrent).booleanValue();
	}
	
	public String toString() {
		return getName() + "(id=" + getId() + ", class=CompositeState, concurrent=" +isConcurrent() +")";
	}
}
