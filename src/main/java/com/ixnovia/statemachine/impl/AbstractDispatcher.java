/*
 * Carries out a chosen transition. It wraps the transition in a CompoundTransition, looks up the
 * main target's instance in the source's pool and has it reached. It then logs success and marks
 * the status dispatched. CallDispatcher runs its activity first and then calls this method.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.model.Transition;
import com.ixnovia.statemachine.TransitionSuccessEvent;

public class AbstractDispatcher implements Dispatcher {

	final StateVertexInstance sourceInstance;
	final Transition outgoing;
	final StateMachineContext context;

	public AbstractDispatcher(StateVertexInstance source, Transition outgoing, StateMachineContext context) {
		this.sourceInstance = source;
		this.outgoing = outgoing;
		this.context = context;
	}

	public void dispatch() throws MarshallingException, NoSuchActivityException, ExecutableActivityException {
		CompoundTransition ct = new CompoundTransition(outgoing);
		final StateVertexInstance mainTarget = sourceInstance.getPool().getVertexInstance(ct.getMainTarget());
		mainTarget.reach(context, ct);
		// The stamp is read after reach, so the logged state is the one just entered.
		new TransitionSuccessEvent(context.getStatus().getLog(), context.getStatus().getResult(), context
				.getMachine().getStamp().getExpression());
		// This is reached only when reach and the event construction did not throw.
		context.getStatus().setDispatched();
	}

}
