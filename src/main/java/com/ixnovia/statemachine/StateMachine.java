package com.ixnovia.statemachine;

import com.ixnovia.active.Active;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;

import java.util.Set;

/**
 * A single instance of state machine.
 * 
 * <p><code>StateMachine</code> represents a single thread of state machine execution. 
 * It acts as a radiator of state machine model for representing machine's current status
 * and listener of state machine events for updating current status of its underlying 
 * model. It also executes events and collects their log.  Each implementation of 
 * <code>StateMachine</code> interface has its own set of Model extensions and Activity 
 * extensions, thus it can interpret model versions for various state machines.
 * 
 */
public interface StateMachine extends Active, StateMachineListener {

	/**
	 * Returns radiator (session) within which the machine executes.
	 * 
	 * @return State Machine session.
	 */
	StateMachineSession getMachineSession();

	/**
	 * Returns the administrator interface for its corresponding radiator's administrator.
	 * 
	 * @return StateMachineAdministrator administrator interface.
	 */
	StateMachineAdministrator getMachineAdministrator();

	/**
	 * Creates a machine session link
	 * 
	 * @return NewMachineSessionLink
	 */
	StateMachineSessionLink createMachineLink();

	/**
	 * Returns current State.
	 * 
	 * @return Current State.
	 */
	Stamp getStamp();

	/**
	 * Returns model of this machine. The returned model should be unmodifiable outside the class in
	 * which the machine is implemented.
	 * 
	 * @return Instance of <code>StateMachine</code> representing
	 *         current machine's model.
	 */
	com.ixnovia.model.StateMachine getMachineModel();

	/**
	 * Returns a set of <code>PriorityCondition</code> objects matching state of this machine.
	 * 
	 * @return Set of matching <code>PriorityCondition</code>.
	 */
	Set getMatchingConditions() throws StateConditionException;

	/**
	 * Select a priority condition that matches current stamp of the machine best.
	 * 
	 * @return Matching present condition.
	 */
	PriorityCondition getActiveCondition() throws StateConditionException;

	/**
	 * Returns transition activities available in this machine.
	 * 
	 * @return Set of TransitionActivity objects.
	 */
	Set getTransitions();

	/**
	 * Returns the transition activity with specified id.
	 * 
	 * @param id Transition activity id.
	 * @return Transition activity.
	 */
	TransitionActivity getTransition(String id);

	/**
	 * Returns a flag indicating whether this machine has finished.
	 * 
	 * @return Returns true if the machine is finished.
	 */
	boolean isFinished();

	/**
	 * Exports the machine's data as a configuration of the machine.
	 * 
	 * @return Exported configuration of the machine.
	 */
	StateMachineConfiguration getMachineConfiguration();
}
