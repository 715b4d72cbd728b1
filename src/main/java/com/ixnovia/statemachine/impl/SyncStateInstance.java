package com.ixnovia.statemachine.impl;

import com.ixnovia.model.SynchState;
import com.ixnovia.model.Transition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synch state: every transition that reaches it leaves a token, at most as many as its bound.
 * A token is passed on along the first enabled outgoing transition; while none is enabled the
 * tokens wait here and are saved as the metastate, under the same key as a join's count.
 */
public class SyncStateInstance extends AbstractStateVertexInstance implements StateVertexInstance {

	/** Tokens that arrived and have not been passed on yet. */
	public int tokens;

	public SyncStateInstance(SynchState descr, StateInstances instances) {
		super(descr, instances);
	}

	/**
	 * Stores a token and passes one on when an outgoing transition is enabled; the incoming
	 * transition is chained to it so that leaving walks back to the real source. An arrival beyond
	 * the bound throws.
	 */
	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		// The check comes before the increment, so with a bound of 2 a third waiting arrival
		// throws and the count stays at 2.
		if (tokens >= ((SynchState) descr).getBound())
			throw new IllegalStateException("The synch state id=" + descr.getId() + " has reached its bound "
					+ ((SynchState) descr).getBound());
		tokens++;
		// Listeners see the stored token before any outgoing transition is tried.
		instances.fireMetatstateChanged(this);

		List enabled = selectTransitions(context, descr.getOutgoing());
		if (enabled.isEmpty())
			return false;

		// The token just stored is passed on, so an arrival that leaves at once changes the count
		// by zero overall.
		tokens--;
		instances.fireMetatstateChanged(this);
		// Only the first enabled transition takes the token, even when several are enabled.
		CompoundTransition outgoing = new CompoundTransition((Transition) enabled.get(0));
		if (incoming != null)
			incoming.setNext(outgoing);
		return instances.getVertexInstance(outgoing.getMainTarget()).reach(context, outgoing);
	}

	/**
	 * Delegates leaving to the source of the previous compound transition in the chain.
	 */
	public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
		CompoundTransition incoming = outgoing.getPrevious();
		return instances.getVertexInstance(incoming.getMainSource()).leave(context, incoming);
	}

	public Map getMetastate() {
		Map mstate = new HashMap();
		// Saved under the join's key, so a configuration holds the same entry shape for both kinds
		// of vertex.
		mstate.put(JoinStateInstance.REACHED, new Integer(tokens));
		return mstate;
	}

	/**
	 * A missing entry keeps the current count.
	 */
	public void setMetastate(Map mstate) {
		Integer t = (Integer) mstate.get(JoinStateInstance.REACHED);
		if (t != null)
			tokens = t.intValue();
	}
}
