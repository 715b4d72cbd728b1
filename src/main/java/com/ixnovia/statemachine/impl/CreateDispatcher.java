/*
 * Dispatcher for a create action on the outermost composite state: dispatch reaches that state
 * with no incoming transition, so it starts from its initial pseudostate or its single region set.
 * The create action is kept but dispatch does not read it.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.model.CreateAction;

public class CreateDispatcher implements Dispatcher {
	final CompositeStateInstance top;
	final CreateAction ca;
	final StateMachineContext context;
	public CreateDispatcher(CompositeStateInstance top, CreateAction ca, StateMachineContext context){
		this.top = top;
		this.ca = ca;
		this.context = context;
	}
	
	public void dispatch() throws MarshallingException, NoSuchActivityException, ExecutableActivityException {
		top.reach(context, null);
	}

}
