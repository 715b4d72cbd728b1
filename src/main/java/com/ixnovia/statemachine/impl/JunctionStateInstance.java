/*
 * Passes through: reach picks the first enabled outgoing transition, links it after the incoming
 * compound and reaches its main target. leave steps back to the previous compound and lets its
 * main source leave, so exits run along the chain that reach built.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;

import java.util.List;

/**
 * Junction pseudostate: it chains the incoming compound transition with the
 * first enabled outgoing transition.
 */
public class JunctionStateInstance extends AbstractStateVertexInstance implements StateVertexInstance{

	public JunctionStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	public boolean reach(StateMachineContext context, CompoundTransition incoming) {

		List enabled = selectTransitions(context, descr.getOutgoing());
		
		if(enabled.isEmpty())
			throw new IllegalStateException("No relevant transition leads from the junction id=" + descr.getId());			
		
		Transition t = (Transition) enabled.get(0);
		CompoundTransition outgoing = new CompoundTransition(new Transition[]{t});
		// Links incoming to outgoing so leave can find the incoming compound through getPrevious.
		incoming.setNext(outgoing);
		
		StateVertexInstance mainTarget = instances.getVertexInstance(outgoing.getMainTarget());
		return mainTarget.reach(context, outgoing);
	}

	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		// Relies on reach having linked a previous compound to this outgoing one.
		CompoundTransition incoming = outgoing.getPrevious();
		return instances.getVertexInstance(incoming.getMainSource()).leave(context, incoming);
	}

}
