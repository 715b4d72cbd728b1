/*
 * Waits for every incoming transition before moving on, counting arrivals in reached, which is
 * saved and restored through the metastate map. On leave it rebuilds the compound of all incoming
 * transitions and links it ahead of the outgoing one so the exit walks back through the sources.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;

import java.util.HashMap;
import java.util.Map;

/**
 * Join pseudostate: it proceeds along its outgoing transitions only after
 * all of its incoming transitions have been reached.
 */
public class JoinStateInstance extends AbstractStateVertexInstance implements
		StateVertexInstance {

	public int reached;
	public static final String REACHED = "reached";
	
	public JoinStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		reached++;
		instances.fireMetatstateChanged(this);
		// With three incoming transitions, the first two arrivals return false and the third
		// proceeds.
		if(reached < descr.getIncoming().length)
			return false;
		CompoundTransition outgoing = new CompoundTransition(selectTransitions(context, descr.getOutgoing()));
		return instances.getVertexInstance(outgoing.getMainTarget()).reach(context, outgoing);
	}
	
	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		// Linking incoming before outgoing lets the main source leave along the whole chain; the
		// counter is reset so the next round starts from 0.
		CompoundTransition incoming = new CompoundTransition(descr.getIncoming());
		incoming.setNext(outgoing);
		reached = 0;
		instances.fireMetatstateChanged(this);
		return instances.getVertexInstance(incoming.getMainSource()).leave(context, incoming);
	}
	
	public Map getMetastate() {
		Integer rchd = new Integer(reached);
		Map mstate = new HashMap();
		mstate.put(REACHED, rchd);
		return mstate;
	}

	public void setMetastate(Map mstate) {
		// Expects an Integer under REACHED.
		reached = ((Integer)mstate.get(REACHED)).intValue();
	}
}
