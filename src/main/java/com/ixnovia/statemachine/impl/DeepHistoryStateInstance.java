/*
 * Deep history instance that adds nothing to the shallow history instance it extends.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;

public class DeepHistoryStateInstance extends ShallowHistoryStateInstance {
	public DeepHistoryStateInstance(StateVertex vertex, StateInstances instances) {
		super(vertex, instances);
	}
}
