package com.ixnovia.security;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministrator;

import java.util.Set;

/**
 * Controls which roles may trigger the conditions in each state, plus the owner role and the
 * strategy for combining roles.
 */
public interface SecuritySubjectAdministrator extends StateMachineAdministrator {

    /** The namespace for properties related to the subject.*/
    public static final String SECURITY_NAMESPACE = "com.ixnovia.repository.security";
    /**
     * Short form of SECURITY_NAMESPACE.
     */
    public static final String SECURITY_NAMESPACE_ALIAS = "security";

    /**
     * Associate a role with the condition inside of a state.
     * @param role role to associate
     * @param stateName name of the state
     * @param conditionName name of the condition
     */
    public void associateRole(Role role, String stateName, String conditionName)
    throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException;

    /**
     * Remove association of a role with the condition inside of a state.
     * @param role role to dissociate
     * @param stateName name of the state
     * @param conditionName name of the condition
     */
    public void dissociateRole(Role role, String stateName, String conditionName)
    		throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException;

    /**
     * Get roles associated with the condition inside of a state.
     * @param stateName name of the state
     * @param conditionName name of the condition
     * @return associated roles
     */
    public Set getRoles(String stateName, String conditionName) throws SecuritySubjectAdministratorException,
    		NoSuchStateCondition, NoSuchActivityException;

    /**
     * Set or change the owner role.
     * @param role new owner role
     * @param stateName name of the state
     */
    void setOwnerRole(final Role role, final String stateName) throws SecuritySubjectAdministratorException, NoSuchStateCondition;
    
    /**
     * returns security subjects owner role
     * @param stateName name of state
     * @return role
     */
    Role getOwnerRole(final String stateName) throws SecuritySubjectAdministratorException, NoSuchStateCondition;
    
    /**
     * Change strategy of roles in a condition
     * @param stateName name of the state
     * @param strategy new strategy
     * @param conditionName name of the condition
     */
    void setStrategy(String stateName, StateConditionStrategy strategy, String conditionName) throws SecuritySubjectAdministratorException,
			NoSuchStateCondition;

	/**
	 * Counterpart of setStrategy for a given state and condition.
	 */
	public StateConditionStrategy getStrategy(String stateName, String conditionName)
			throws SecuritySubjectAdministratorException, NoSuchStateCondition;
}
