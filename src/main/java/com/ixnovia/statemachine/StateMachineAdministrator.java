package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveAdministrator;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.Action;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;

import java.util.Set;

/**
 * Administrates state machine for its model and conditioned enabling of its
 * activities.
 */
public interface StateMachineAdministrator extends ActiveAdministrator {

	/**
	 * Conditions are identified by alias; name, alias and condId parameters in this interface all
	 * refer to that alias.
	 */
	void addCondition(PriorityCondition cond) throws StateMachineAdministratorException;

	/**
	 * Replaces the alias, expression and priority of an existing alias. StateConditionException
	 * covers an expression that cannot be used.
	 */
	void updateCondition(String alias, String newAlias, String expression, int priority) throws StateMachineAdministratorException,
			NoSuchStateCondition, StateConditionException;

	void removeCondition(String name) throws StateMachineAdministratorException, NoSuchStateCondition;

	void removeConditions() throws StateMachineAdministratorException;

	PriorityCondition getCondition(String name) throws StateMachineAdministratorException, NoSuchStateCondition;

	boolean hasCondition(String name);

	Set getConditions() throws StateMachineAdministratorException;

	/**
	 * Returns the machine model. It'll be good practise
	 * to view encapsulated model as unmodifiable outside administrator object,
	 * to prevent data inconsistency outside contexts that governs this
	 * administrator's content.
	 * 
	 * @return The state machine model.
	 * @throws StateMachineAdministratorException - If some problems with
	 *             obtaining the machine model for this administrator.
	 */
	com.ixnovia.model.StateMachine getMachineModel() throws StateMachineAdministratorException;

	/**
	 * Selects the model by id. An unknown id gives NoSuchModelExeption; SubjectBuilder calls this
	 * when reading the model attribute.
	 */
	void setMachineModel(String id) throws StateMachineAdministratorException, StateMachineException,
			NoSuchModelExeption;

	/**
	 * Enables or disables an activity for one condition; both the activity and the condition must
	 * already exist.
	 */
	void enableActivity(String activId, String condId, boolean enabled) throws StateMachineAdministratorException,
			NoSuchStateCondition, NoSuchActivityException;

	boolean isActivityEnabled(String activId, String condId) throws StateMachineAdministratorException,
			NoSuchStateCondition, NoSuchActivityException;

	Stamp getStamp();

	void addMachineListener(StateMachineListener listener);

	void removeMachineListener(StateMachineListener listener);

	void reset() throws StateMachineAdministratorException;

	/**
	 * Sets the current state from a stamp string.
	 */
	void update(String stamp) throws StateMachineException;

	Set getTransitions();

	/**
	 * Returns one status per dispatch result for the action.
	 */
	DispatchStatus[] dispatchEvent(Action a);

	boolean isFinished();

	TransitionActivity getTransition(String id);
}
