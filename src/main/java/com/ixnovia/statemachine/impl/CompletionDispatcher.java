/*
 * Fires a completion transition by reaching its target vertex with a one-transition
 * CompoundTransition. Unlike AbstractDispatcher, it logs no success event and does not mark the
 * status dispatched.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.model.CompletionAction;
import com.ixnovia.model.Transition;

public class CompletionDispatcher implements Dispatcher {

	final StateInstances instances;

	final CompletionAction ca;

	final StateMachineContext context;
	
	final Transition t;

	public CompletionDispatcher(StateInstances instances, Transition transition, CompletionAction ca, StateMachineContext context) {
		this.instances = instances;
		this.ca = ca;
		this.context = context;
		this.t =  transition;
	}

	public void dispatch() throws MarshallingException, NoSuchActivityException, ExecutableActivityException {
		StateVertexInstance vertex = instances.getVertexInstance(t.getTarget());
		// When the target is a state, reach treats it as the main target and makes the source
		// leave first.
		vertex.reach(context, new CompoundTransition(t));
	}

}
