/*
 * Action that carries a signal, dispatches itself to the visitor's SendAction overload, and takes
 * its name from that signal.
 */
package com.ixnovia.model.impl;

import com.ixnovia.model.Model;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.SendAction;
import com.ixnovia.model.Signal;

public class SendActionImpl extends ActionImpl implements SendAction {
	private Signal signal;
	/**
	 * Leaves id, model and target null; only the arguments and the signal are set.
	 */
	public SendActionImpl(Object[] actual, Signal signal) {
		this(null, null, null, actual, signal);
	}
	public SendActionImpl(String id, Model model, Object target, Object[] actual, Signal signal) {
		super(id, model, target, actual);
		this.signal = signal;
	}
	public Signal getSignal() {
		return signal;
	}
	public Object accept(ModelVisitor vis, Object data) {
		return vis.visit(this, data);
	}
	public String getName() {
		// Throws NullPointerException when no signal was given.
		return signal.getName();
	}
}
