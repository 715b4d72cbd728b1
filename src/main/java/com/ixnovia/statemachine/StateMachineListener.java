package com.ixnovia.statemachine;

/**
 * Receives event from statemachine instances.
 * 
 * A class implementing this interface is used by the container to get
 * information about statemachine events in it. The container may use the
 * information to display its current state or to log its events.
 * 
 */
public interface StateMachineListener {
	/**
	 * Called on the machine whose state is being left.
	 */
	void onExit(StateMachine machine);

	/**
	 * Called on the machine whose state has been entered.
	 */
	void onEnter(StateMachine machine);
}
