/*
 * State-vertex instance whose reach and leave do nothing and return false, whatever context and
 * compound transition they are given.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;

public class ShallowHistoryStateInstance extends AbstractStateVertexInstance {

    public ShallowHistoryStateInstance(StateVertex descr, StateInstances instances) {
	super(descr, instances);
    }

    public boolean reach(StateMachineContext context, CompoundTransition incoming) {
	return false;
    }

    public boolean leave(StateMachineContext context, CompoundTransition outgoing) {
	return false;
    }
}
