package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateConditionException;

import java.util.Map;
import java.util.Set;

public interface StateMachineConfiguration extends ActiveConfiguration {
	/**
	 * The model id here matches the id accepted by StateMachineAdministrator.setMachineModel.
	 */
	String getModelId();

	void setModelId(String id);

	Set getConditions();

	void setConditions(Set conds);

	/**
	 * The condition is updated by alias, using the values carried in the given PriorityCondition.
	 */
	void updateCondition(String alias, PriorityCondition pc) throws StateMachineAdministratorException,
			NoSuchStateCondition, StateConditionException;

	/**
	 * Stores the enabled flag for each activity and condition pair, the same pairs the Dumper
	 * matrix writes.
	 */
	void enableActivity(String id, String cond, boolean ena) throws StateMachineAdministratorException,
			NoSuchStateCondition;

	boolean isActivityEnabled(String id, String cond) throws StateMachineAdministratorException, NoSuchStateCondition;

	Map getMetastates();

	void setMetastates(Map metastates);

	/**
	 * Returns prefix of resource keys to be used with state and action names.
	 * The keys are used for i18n of displayed area of UI. Providing non-null
	 * value for this prefix, state machine allows switch to dual i18n mode,
	 * where the displayed entities are looked up as the prefix followed by
	 * the entity name.
	 * 
	 * @return Resource key prefix.
	 */
	public String getStatesBundlePrefix();

	/**
	 * Sets prefix of resource keys to be used with state and action names. The
	 * keys are used for i18n of displayed area of UI. Providing non-null value
	 * for this prefix, state machine allows switch to dual i18n mode, where the
	 * displayed entities are looked up as the prefix followed by the entity
	 * name.
	 * 
	 * @param prefix Resource key prefix.
	 */
	public void setStatesBundlePrefix(String prefix);
}
