/*
 * Reached with no incoming transition by its composite, it picks the first enabled outgoing
 * transition and reaches that target; on leave it runs the actions of each compound transition
 * down the chain.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;

import java.util.List;

/**
 * Initial pseudostate: it cannot be entered by a transition, it only leads
 * along the first enabled outgoing transition.
 */
public class InitialStateInstance extends AbstractStateVertexInstance implements StateVertexInstance {
	public InitialStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		// A null incoming transition is the only accepted call, as made by
		// CompositeStateInstance.reach.
		if(incoming != null)
			throw new IllegalStateException("Initial state cannot be entered.");

		Transition[] og = descr.getOutgoing();
		// With no outgoing transitions there is nothing to follow.
		if(og.length == 0)
			return true;
		List avl = selectTransitions(context, og);
		if(avl.isEmpty())
			throw new IllegalStateException("Initial state cannot be left since all guards dont allow transitions.");
		// Only the first enabled transition is taken; any others are ignored.
		Transition tr = (Transition)avl.get(0);
		
		return instances.getVertexInstance(tr.getTarget()).reach(context, new CompoundTransition(tr));
	}

	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		// Runs actions for outgoing and then each compound linked by getNext; outgoing must not be
		// null.
		do{
			Transition[] trs = outgoing.getTransitions();
			executeActions(context, trs);
			outgoing = outgoing.getNext();
		}while(outgoing != null);
		return true;
	}
}
