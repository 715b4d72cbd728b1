package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineAdministrator;
import com.ixnovia.statemachine.TransitionActivity;

/**
 * ActivityGuard of a state machine: an activity is allowed if the machine
 * administrator enables it for the active condition and, for transition
 * activities, if the transition belongs to the machine.
 */
public class MachineActivityGuard implements ActivityGuard{
	private final StateMachine machine;
	
	public MachineActivityGuard(Active active){
		if(!(active instanceof StateMachine))
			throw new IllegalArgumentException(
					MachineActivityGuard.class.getName()+" can be associated only with the state machines");
		this.machine = (StateMachine) active;
	}
	
	/**
	 * Any failure, including a null administrator, is wrapped in a RuntimeException. A transition
	 * activity must also be one of this machine's transitions.
	 */
	public boolean allowed(Activity activity) {
		try {
			StateMachineAdministrator admin = machine.getMachineAdministrator();
			PriorityCondition activeCondition = machine.getActiveCondition();
			if(admin == null)
				throw new RuntimeException("admin of the subject "+machine.toString()+" is 'null'");
			boolean enabled = admin.isActivityEnabled(activity.getId(), activeCondition.getAlias());
			if(!enabled)
				return false;
			if(!(activity instanceof TransitionActivity))
				return true;
			return machine.getTransitions().contains(activity);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
