package com.ixnovia.statemachine.impl;

import com.ixnovia.model.Action;
import com.ixnovia.model.StateVertex;
import com.ixnovia.statemachine.StateMachine;

import java.util.Map;

/**
 * Run-time instance of one model vertex inside a machine: it is reached and left by compound
 * transitions, chooses the dispatcher for an action and keeps a metastate that is saved in the
 * machine's configuration.
 */
public interface StateVertexInstance {

	/**
	 * Reaches this vertex by the incoming compound transition (null when entered directly); the
	 * vertex leaves the source itself when it is the main target.
	 * 
	 * @return true when the vertex was reached.
	 */
	boolean reach(StateMachineContext context, CompoundTransition incoming);

	/**
	 * Leaves this vertex along the outgoing compound transition, running the effects of the
	 * transitions chained on it.
	 * 
	 * @return true when the vertex was left.
	 */
	boolean leave(StateMachineContext context, CompoundTransition outgoing);

	/**
	 * Returns the dispatcher of the outgoing transition that the action triggers, or null.
	 */
	Dispatcher getDispatcher(Action action, StateMachineContext context);

	/**
	 * @return the model element of this instance.
	 */
	StateVertex getDescriptor();

	/**
	 * @return the pool of instances this one belongs to.
	 */
	StateInstances getPool();

	/**
	 * @return the machine that runs this instance.
	 */
	StateMachine getMachine();

	/**
	 * @return the state to be saved for this vertex, or null when there is none.
	 */
	Map getMetastate();

	/**
	 * Restores a state saved by getMetastate.
	 */
	void setMetastate(Map mstate);
}
