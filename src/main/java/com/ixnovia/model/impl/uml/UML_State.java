/*
 * State vertex carrying internal transitions, entry, exit and do actions, and an owning state
 * machine. Internal transitions are found by name, and isRegion relies on the container that
 * UML_StateVertex finds lazily.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Action;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.NoSuchTransition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.State;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.Transition;

import java.util.ArrayList;
import java.util.List;

public class UML_State extends UML_StateVertex implements State {
	public List internalTransition = new ArrayList();
	public Action entry, exit, doActivity;
	public StateMachine stateMachine;

	public UML_State(UML_ModelI model, String id, String tagName) {
		super(model, id, tagName);
	}

	public Transition[] getInternalTransitions() {
		return (Transition[]) internalTransition.toArray(new Transition[internalTransition.size()]);
	}

	/**
	 * Looks up by name in the internal list, and the first match wins; an unknown alias throws
	 * NoSuchTransition instead of returning null.
	 */
	public Transition getInternalTransition(String alias) throws NoSuchTransition {
		Transition descriptor = (Transition) findInCollectionByName(internalTransition, alias);
		if(descriptor == null)
			throw new NoSuchTransition(this, alias);
		else
			return descriptor;
	}

	public Action getEntry() {
		return entry;
	}

	public Action getExit() {
		return exit;
	}

	public Action getDoActivity() {
		return doActivity;
	}

	public Stamp getStamp() {
		// Builds a new Stamp on every call.
		return new Stamp(this);
	}

	public boolean isRegion() {
		// getContainer must run first, because it fills the container field by scanning the model
		// before the field is read; a top state, or one with no container, is not a region.
		return getContainer() != null && container.isConcurrent();
	}

	public Object accept(ModelVisitor v, Object data) {
		return v.visit(this, data);
	}

	public Object accept(StateVertexVisitor v, Object data) {
		return v.visit(this, data);
	}

}
