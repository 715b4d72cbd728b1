package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;

import java.util.List;

/**
 * Concrete implementation of the choice state.
 */
public class ChoiceStateInstance extends AbstractStateVertexInstance {

	/**
	 * Constructor.
	 * 
	 * @param descr
	 *            corresponding model element.
	 * @param instances
	 *            reference to the pool of instances
	 */
	public ChoiceStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	/**
	 * A choice is passed through: it leaves the source, picks an outgoing branch using the current
	 * context, and reaches the next vertex in the same step.
	 */
	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		StateVertexInstance source = instances.getVertexInstance(incoming.getMainSource());
		// The source is left before the guards are checked, so they see the effects of the
		// incoming transition.
		source.leave(context, incoming);
		List enabled = selectTransitions(context, descr.getOutgoing());
		if (enabled.isEmpty()) {
			// A choice must always pick a branch; with none enabled and no else, the dispatch
			// fails here.
			throw new IllegalStateException("No relevant transition leads from the choice id=" + descr.getId());
		}

		// select the first enabled transition
		Transition t = ((Transition) enabled.get(0));
		CompoundTransition outgoing = new CompoundTransition(new Transition[] { t });
		// Chaining the branch onto incoming lets the final target's leave run the effects of both
		// segments.
		incoming.setNext(outgoing);

		// visit the target state on the outgoing
		StateVertexInstance mainTarget = instances.getVertexInstance(outgoing.getMainTarget());
		return mainTarget.reach(context, outgoing);
	}

	/**
	 * A choice has no exit action or active flag; leaving only runs the chained transition
	 * effects.
	 */
	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		Transition[] trs = null;
		do {
			trs = outgoing.getTransitions();
			executeActions(context, trs);
		} while ((outgoing = outgoing.getNext()) != null);
		return true;
	}

}
