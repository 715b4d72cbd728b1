package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.RunnableActivity;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.model.Action;
import com.ixnovia.model.BooleanExpression;
import com.ixnovia.model.CallAction;
import com.ixnovia.model.CallEvent;
import com.ixnovia.model.CompletionAction;
import com.ixnovia.model.Event;
import com.ixnovia.model.Guard;
import com.ixnovia.model.ObjectSetExpression;
import com.ixnovia.model.SendAction;
import com.ixnovia.model.SignalEvent;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;
import com.ixnovia.model.UninterpretedAction;
import com.ixnovia.model.impl.DefaultModelVisitor;
import com.ixnovia.repository.rscript.Interpreter;
import com.ixnovia.repository.rscript.InterpreterException;
import com.ixnovia.repository.rscript.ParseException;
import com.ixnovia.statemachine.GuardFailedEvent;
import com.ixnovia.statemachine.NoTriggerFound;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineConfiguration;
import com.ixnovia.statemachine.TransitionException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for all vertex instances.
 */
public abstract class AbstractStateVertexInstance implements StateVertexInstance {

	/**
	 * Three-valued guard result: FALSE, TRUE, or ELSE for an "else" guard, which is used only when
	 * nothing else is enabled.
	 */
	private final static short FALSE = 0;

	private final static short TRUE = 1;

	private final static short ELSE = 2;

	/** reference for the corresponding model element. */
	protected StateVertex descr;

	/** Pool of instances */
	protected StateInstances instances;

	/**
	 * If this annotation has the value {@link #INTERPRETER_MODE_ALWAYS_RETURN_TRUE}, the guards of the state machine
	 * always return true without being interpreted; otherwise they are interpreted.
	 */
	public static final String INTERPRETER_MODE = "com.ixnovia.statemachine.guard_interpreter";

	/** The value for {@link #INTERPRETER_MODE} which will always switch returning true. */
	public static final StringObject INTERPRETER_MODE_ALWAYS_RETURN_TRUE = new StringObjectImpl("alwaysReturnTrue");

	/** The value for {@link #INTERPRETER_MODE} which will always switch the interpreting on. */
	public static final StringObject INTERPRETER_MODE_ON = new StringObjectImpl("on");

	/**
	 * Constructor.
	 * 
	 * @param desc
	 *            corresponding model element.
	 */
	protected AbstractStateVertexInstance(StateVertex desc, StateInstances instances) {
		this.descr = desc;
		this.instances = instances;
		// Saved metastate is restored at construction, so it runs before any subclass constructor
		// body.
		adjustMetastate();
	}

	private void adjustMetastate() {
		String id = descr.getId();
		StateMachineConfiguration cfg = (StateMachineConfiguration) instances.machine.getConfiguration();
		// Metastates are keyed by the model element id; a vertex with no entry keeps its defaults.
		Object mstate = cfg.getMetastates().get(id);
		if (mstate != null) {
			setMetastate((Map) mstate);
		}

	}

	/**
	 * Returns the dispatcher for the first outgoing transition that matches the action and passes
	 * its guard. An else transition is used only if none does; otherwise the miss is logged and
	 * null is returned.
	 */
	public Dispatcher getDispatcher(Action action, StateMachineContext context) {
		Transition[] og = descr.getOutgoing();
		Dispatcher elseDispatcher = null;
		for (int i = 0; i < og.length; i++) {
			Transition transition = og[i];
			Event trigger = transition.getTrigger();
			DispatcherSelector ds = new DispatcherSelector(trigger, context, transition);
			Dispatcher disp = (Dispatcher) action.accept(ds, null);
			// Only the first else transition found is kept, so outgoing order decides between
			// several.
			if (elseDispatcher == null && ds.elseDispatcher != null) {
				elseDispatcher = ds.elseDispatcher;
			}
			if (disp != null) {
				// Only a regular match is stored on the context; an else dispatcher is returned
				// without setting it.
				context.setDispatcher(disp);
				return disp;
			}
		}
		// If the else dispatcher is not null we know that no transition would fire.
		if (elseDispatcher != null) {
			return elseDispatcher;
		}

		// No dispatcher found, log the event in the dispatch log, and returns null
		String fromState;
		// A non-state vertex has no stamp of its own, so the pool's stamp names the origin in the
		// log.
		if (descr instanceof State) {
			fromState = ((State) descr).getStamp().getExpression();
		} else {
			fromState = instances.getStamp().getExpression();
		}
		new NoTriggerFound(context.getStatus().getLog(), action, fromState);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovia.statemachine.impl.StateVertexInstance#getDescriptor()
	 */
	public StateVertex getDescriptor() {
		return descr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovia.statemachine.impl.StateVertexInstance#getPool()
	 */
	public StateInstances getPool() {
		return instances;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ixnovia.statemachine.impl.StateVertexInstance#getMachine()
	 */
	public StateMachine getMachine() {
		return instances.getMachine();
	}

	/**
	 * Selects outgoing transitions which are allowed by the guards. If none is allowed, the "else" transition is
	 * selected if there is one.
	 * 
	 * @param context
	 *            state machine's context for guard's interpretation.
	 * @param og
	 *            outgoing transitions to evaluate.
	 * @return elected transitions, possibly empty.
	 */
	protected static List selectTransitions(StateMachineContext context, Transition[] og) {
		// Keeps the outgoing order of enabled transitions; callers that take the first one depend
		// on it.
		List enabled = new ArrayList();
		Transition elseTrans = null;
		for (int i = 0; i < og.length; i++) {
			Transition transition = og[i];
			short res = checkGuard(context, transition);
			if (res == TRUE) {
				enabled.add(transition);
			} else if (res == ELSE) {
				// With several else guards, the last one wins here, unlike getDispatcher, which
				// keeps the first.
				elseTrans = transition;
			}
		}
		if (enabled.isEmpty() && elseTrans != null) {
			enabled.add(elseTrans);
		}
		return enabled;
	}

	/**
	 * Checks the guard of the transition.
	 * 
	 * @param context
	 *            state machine's context for guard's interpretation.
	 * @param t
	 *            the transition which guard will be checked.
	 * @return TRUE if there is no guard or the guard is true, FALSE if it is false or ELSE if the guard is "else".
	 * @throws TransitionException
	 *             errors using the interpretation.
	 */
	protected static short checkGuard(StateMachineContext context, Transition t) {
		boolean allowed = true;
		try {
			Guard g = t.getGuard();
			if (g != null) {
				BooleanExpression be = g.getExpression();
				String body = be.getBody();
				// "else" is checked before the interpreter mode, so an else guard stays ELSE even
				// when guards always return true.
				if ("else".equals(body.trim())) {
					// XXX Strictly we should check that no other guard is
					// true
					return ELSE;
				}
				// With this annotation every non-else guard passes without being interpreted, so
				// guard scripts are never run.
				if (INTERPRETER_MODE_ALWAYS_RETURN_TRUE.equals(context.getMachine().getAnnotation(INTERPRETER_MODE))) {
					return TRUE;
				}
				Interpreter interpreter = new Interpreter(body);
				interpreter.interpret(context);
				Object ret = interpreter.getReturnedObject();

				// A guard must evaluate to a BooleanObject; any other result aborts the transition
				// unchecked.
				if (!(ret instanceof BooleanObject)) {
					throw new IllegalArgumentException("The guard expression does not result to a boolean value. '"
							 + body + "'");
				}

				allowed = ((BooleanObject) ret).getBoolean();
				if (!allowed) {
					t.getTrigger();
					// Each failed guard is logged, so one dispatch attempt can leave several
					// guard-failure entries.
					new GuardFailedEvent(context.getStatus().getLog(), context.getAction(), body);
				}
			}
		} catch (IOException e) {
			throw new TransitionException(e);
		} catch (ParseException e) {
			throw new TransitionException(e);
		} catch (InterpreterException e) {
			throw new TransitionException(e);
		}
		// No guard at all counts as TRUE.
		return allowed ? TRUE : FALSE;
	}

	/**
	 * Executes the effect associated with the transitions.
	 * 
	 * @param context
	 *            state machine's context
	 * @param trs
	 *            transitions which effect should be executed.
	 */
	protected static void executeActions(final StateMachineContext context, Transition[] trs) {
		for (int i = 0; i < trs.length; i++) {
			final Transition tr = trs[i];
			Action act = tr.getEffect();
			if (act != null) {
				executeAction(act, context);
			}
		}
	}

	/**
	 * Executes the given action
	 * 
	 * @param act
	 *            the action
	 * @param context
	 *            the context
	 */
	protected static void executeAction(final Action act, final StateMachineContext context) {
		ObjectSetExpression targetExpr = act.getTarget();
		// With no target expression, or one that evaluates to null, the action runs against the
		// machine itself.
		Active t = targetExpr != null ? (Active) targetExpr.evaluate(context) : null;
		final Active target = t != null ? t : context.getMachine();
		act.accept(new DefaultModelVisitor() {

			public Object visit(CallAction action, Object data) {
				try {
					callActivity(target, action, context);
					return null;
				} catch (NoSuchActivityException e) {
					throw new TransitionException(e);
				} catch (ExecutableActivityException e) {
					// A reflective call failure is unwrapped so the TransitionException carries
					// the activity's real cause.
					if (e.getCause() instanceof InvocationTargetException) {
						throw new TransitionException(e.getCause());
					} else {
						throw new TransitionException(e);
					}
				} catch (MarshallingException e) {
					throw new TransitionException(e);
				}
			}

			public Object visit(SendAction action, Object data) {
				target.dispatchEvent(action);
				return null;
			}

			public Object visit(UninterpretedAction action, Object data) {
				action.getScript().evaluate(context);
				return null;
			}
		}, null);
	}

	/**
	 * Calls an activity operation.
	 * 
	 * @param target
	 *            the target active.
	 * @param ca
	 *            the call action.
	 * @return the result from the execution.
	 * @throws NoSuchActivityException
	 *             no activity defined for this operation.
	 * @throws ExecutableActivityException
	 *             errors executing the activity.
	 * @throws MarshallingException
	 *             errors marshalling parameters or unmarshalling results.
	 */
	private static Object callActivity(final Active target, final CallAction ca,  final StateMachineContext context)
			throws NoSuchActivityException, ExecutableActivityException, MarshallingException {
		String operName = ca.getOperation().getName();
		Activity act = target.getActivityByName(operName);
		Object res = null;
		// Only executable activities can be called; anything else, including null, is rejected
		// unchecked.
		if (!(act instanceof ExecutableActivity)) {
			throw new IllegalArgumentException("Activity is not an instance of " + ExecutableActivity.class.getName());
		}

		// Runnable activities take the arguments as objects; other executable ones get them
		// marshalled to a stream and return a stream that is unmarshalled.
		if (act instanceof RunnableActivity) {
			res = ((RunnableActivity) act).run(target,
					MarshallingUtils.convertArgumentsFromArray(ca.evaluateArguments(context)));
		} else {
			Object args = MarshallingUtils.convertArgumentsFromArray(ca.evaluateArguments(context));
			InputStream argsIS = MarshallingUtils.createMarshallStream(args);
			InputStream result = ((ExecutableActivity) act).execute(target, argsIS);
			// A null result stream gives a null result rather than an unmarshalling error.
			if (result != null) {
				res = UnmarshallFactory.newInstance().unmarshall(result);
			}
		}
		return res;
	}

	/**
	 * Default metastate: <code>null</code>.
	 */
	public Map getMetastate() {
		return null;
	}

	/**
	 * Default: no metastate.
	 */
	public void setMetastate(Map mstate) {
		// no metastate
	}

	/**
	 * Visitor that checks the outgoing transitions for choosing the correct dispatcher.
	 * 
	 */
	private class DispatcherSelector extends DefaultModelVisitor {
		private final Event trigger;

		private final StateMachineContext context;

		private final Transition transition;

		private Dispatcher elseDispatcher;

		public DispatcherSelector(Event t, StateMachineContext context, Transition transition) {
			this.trigger = t;
			this.context = context;
			this.transition = transition;
		}

		public Object visit(final CallAction ca, Object data) {
			// A triggerless transition returns the incoming data, which is null from
			// getDispatcher, so it never matches a call or send.
			if (trigger == null) {
				return data;
			}
			return trigger.accept(new DefaultModelVisitor() {
				public Object visit(CallEvent ce, Object data) {
					if (ca.getOperation().equals(ce.getOperation())) {
						short res = checkGuard(context, transition);
						if (res == TRUE) {
							// The source is this outer instance, so the dispatcher leaves from the
							// vertex whose outgoing list is being scanned.
							return new CallDispatcher(AbstractStateVertexInstance.this, transition, ce, ca, context);
						} else if (res == ELSE) {
							// An else match is only remembered; null is returned so the search
							// goes on for a transition whose guard is true.
							elseDispatcher = new CallDispatcher(AbstractStateVertexInstance.this, transition, ce, ca,
									context);
							return null;
						} else {
							return null;
						}
					}
					return null;
				}
			}, data);
		}

		public Object visit(final SendAction sa, Object data) {
			if (trigger == null) {
				return data;
			}
			return trigger.accept(new DefaultModelVisitor() {
				public Object visit(SignalEvent se, Object data) {
					if (sa.getSignal().equals(se.getSignal())) {
						short res = checkGuard(context, transition);
						if (res == TRUE) {
							return new SendDispatcher(AbstractStateVertexInstance.this, transition, se, sa, context);
						} else if (res == ELSE) {
							elseDispatcher = new SendDispatcher(AbstractStateVertexInstance.this, transition, se, sa,
									context);
							return null;
						} else {
							return null;
						}
					}
					return null;
				}
			}, data);
		}

		public Object visit(CompletionAction ca, Object data) {
			// A completion only fires a triggerless transition of the state that completed; no
			// guard is checked.
			if (ca.getCompletedState().equals(descr) && trigger == null) {
				return new CompletionDispatcher(instances, transition, ca, context);
			}
			return null;
		}
	}
}
