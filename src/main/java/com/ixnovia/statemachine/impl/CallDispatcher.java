/*
 * Dispatches a transition triggered by a call event. It looks up the activity named by the call
 * action's operation on the source's machine and runs it. The result goes into the context status,
 * and the inherited dispatch then performs the state change. Runnable activities receive the
 * actual arguments directly. Other activities receive them marshalled into a stream, and a
 * returned stream is unmarshalled.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.RunnableActivity;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.model.CallAction;
import com.ixnovia.model.CallEvent;
import com.ixnovia.model.Transition;

import java.io.InputStream;

public class CallDispatcher extends AbstractDispatcher {

	final CallEvent event;

	final CallAction action;


	/**
	 * Constructor.
	 * 
	 * @param source
	 *            instance of the source vertex of the transition.
	 * @param outgoing
	 *            the transition to dispatch.
	 * @param event
	 *            the triggering call event.
	 * @param action
	 *            the call action to execute.
	 * @param context
	 *            state machine's context.
	 */	
	public CallDispatcher(StateVertexInstance source, Transition outgoing, CallEvent event, CallAction action, StateMachineContext context) {
		super(source, outgoing, context);
		this.event = event;
		this.action = action;
	}

	public void dispatch() throws MarshallingException, NoSuchActivityException, ExecutableActivityException {
		String operName = action.getOperation().getName();
		Activity act = sourceInstance.getMachine().getActivityByName(operName);
		Object res = null;
		// A null lookup result also fails this instanceof check and raises
		// IllegalArgumentException.
		if (!(act instanceof ExecutableActivity)) {
			throw new IllegalArgumentException("Activity is not an instance of " + ExecutableActivity.class.getName());
		}

		if (act instanceof RunnableActivity) {
			// The runnable path passes the context's machine, while the stream path passes the
			// source's machine.
			res = ((RunnableActivity) act).run(context.getMachine(), action.getActualArguments());
		} else {
			DataObject args = MarshallingUtils.newDataObject(action.getActualArguments());
			InputStream argsIS = MarshallingUtils.createMarshallStream(args);
			InputStream result = ((ExecutableActivity) act).execute(sourceInstance.getMachine(), argsIS);
			// A null result stream leaves res null, which the success event logs as an empty
			// string.
			if (result != null) {
				res = UnmarshallFactory.newInstance().unmarshall(result);
			}
		}
		// The result is stored before super.dispatch so the success event can read it. If the
		// activity throws, no state change happens.
		context.getStatus().setResult(res);
		super.dispatch();
	}
}
