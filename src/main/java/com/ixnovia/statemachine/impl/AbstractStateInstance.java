/*
 * Tracks whether a state is active and runs its entry, do and exit actions as the machine moves in
 * and out of it. reach first makes the main source leave, which runs every transition effect along
 * the compound chain and then exits. It then enters this state and dispatches a completion action
 * for it. The active flag is the only metastate. It is exposed as a map under ACTIVE_KEY, and the
 * base constructor restores it from the configuration's metastates.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.Action;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;
import com.ixnovia.model.impl.CompletionActionImpl;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStateInstance extends AbstractStateVertexInstance implements StateInstance {

	public static final String ACTIVE_KEY = "active";

	protected boolean isActive;

	/**
	 * Constructor.
	 * 
	 * @param descr
	 *            corresponding model element.
	 * @param instances
	 *            reference to the pool of instances
	 */
	public AbstractStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		// A null incoming counts as reaching the main target, and nothing is left before entering.
		boolean isMainTarget = incoming == null || incoming.getMainTarget().equals(descr);
		if (incoming != null && isMainTarget) {
			StateVertexInstance mainSource = instances.getVertexInstance(incoming.getMainSource());
			mainSource.leave(context, incoming);
		}
		enter(context);
		// The completion action carries only the completed state, which lets trigger-less
		// completion transitions out of this state fire.
		instances.getMachine().dispatchEvent(new CompletionActionImpl(null,null,null,(State)descr));
		return true;
	}

	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		Transition[] trs = null;
		// The do-while walks the chain through getNext, running each segment's effects in order,
		// so outgoing must be non-null. Exit runs only after all effects.
		do {
			trs = outgoing.getTransitions();
			executeActions(context, trs);
		} while ((outgoing = outgoing.getNext()) != null);
		exit(context);
		return true;
	}

	/**
	 * Marks this StateInstance as entered, and dispatches the corresponding event.
	 */
	public void enter(StateMachineContext context) {
		// The flag is set and listeners are notified before the entry and do actions run.
		isActive = true;
		instances.fireMetatstateChanged(this);
		instances.fireEnterState(this);
		Action entryAction = ((State)descr).getEntry();
		if (entryAction != null) {
			executeAction(entryAction, context);
		}
		Action doActivity = ((State)descr).getDoActivity();
		if (doActivity != null) {
			executeAction(doActivity, context);
		}
	}

	/**
	 * Marks this StateInstance as exited, and dispatches the corresponding event.
	 */
	public void exit(StateMachineContext context) {
		Action exitAction = ((State)descr).getExit();
		if (exitAction != null) {
			executeAction(exitAction, context);
		}
		// The exit action runs while the state still reads as active, and the flag is cleared
		// afterwards.
		isActive = false;
		instances.fireExitState(this);
		instances.fireMetatstateChanged(this);
	}

	/**
	 * Returns whether this state is active.
	 * 
	 * @return true if the state is active
	 */
	public boolean isActive() {
		return isActive;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovia.statemachine.impl.StateVertexInstance#getMetastate()
	 */
	public Map getMetastate() {
		Map ms = new HashMap();
		ms.put(ACTIVE_KEY, Boolean.valueOf(isActive));
		return ms;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovia.statemachine.impl.StateVertexInstance#setMetastate(java.util.Map)
	 */
	public void setMetastate(Map mstate) {
		// A missing key leaves the flag unchanged. A non-Boolean value throws ClassCastException.
		Boolean isAct = (Boolean) mstate.get(ACTIVE_KEY);
		if (isAct != null) {
			isActive = isAct.booleanValue();
		}
	}

}
