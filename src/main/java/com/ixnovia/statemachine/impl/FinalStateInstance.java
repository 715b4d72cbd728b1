/*
 * Final state: reaching it first tells the containing composite that its content finished, then
 * records the entry through the superclass; leaving does nothing.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;

public class FinalStateInstance extends AbstractStateInstance implements StateInstance{

	public FinalStateInstance(StateVertex descr, StateInstances instances) {
		super(descr, instances);
	}

	public boolean reach(StateMachineContext context, CompoundTransition incoming) {
		CompositeStateInstance csi = (CompositeStateInstance)instances.getStateInstance(descr.getContainer());
		csi.onInnerFinished();
		super.reach(context, incoming);
		return true;
	}
	
	public boolean leave(StateMachineContext context, CompoundTransition outgoing){
		return true; // do nothing
	}
	
}
