/*
 * Callbacks for changes in a vertex's metastate and for entering and leaving states, each given
 * the StateInstances collection involved.
 */
package com.ixnovia.statemachine.impl;

public interface MetastateListener {
	void onMetastateChange(StateInstances instance, StateVertexInstance vertex);
	void onEnterState(StateInstances instance, StateInstance state);
	void onExitState(StateInstances instance, StateInstance state);
}
