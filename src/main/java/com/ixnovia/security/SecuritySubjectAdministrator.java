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
     * @param actId id of the activity
     * @param scAlias alias of the state condition
     */
    public void associateRole(Role role, String actId, String scAlias)
    throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException;

    /**
     * Remove association of a role with the condition inside of a state.
     * @param role role to dissociate
     * @param actId id of the activity
     * @param scAlias alias of the state condition
     */
    public void dissociateRole(Role role, String actId, String scAlias)
    		throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException;

    /**
     * Get roles associated with the condition inside of a state.
     * @param actId id of the activity
     * @param scAlias alias of the state condition
     * @return associated roles
     */
    public Set getRoles(String actId, String scAlias) throws SecuritySubjectAdministratorException,
    		NoSuchStateCondition, NoSuchActivityException;

    /**
     * Set or change the owner role.
     * @param role new owner role
     * @param scAlias alias of the state condition
     */
    void setOwnerRole(final Role role, final String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition;
    
    /**
     * returns security subjects owner role
     * @param scAlias alias of the state condition
     * @return role
     */
    Role getOwnerRole(final String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition;
    
    /**
     * Change strategy of roles in a condition
     * @param actId id of the activity
     * @param strategy new strategy
     * @param scAlias alias of the state condition
     */
    void setStrategy(String actId, StateConditionStrategy strategy, String scAlias) throws SecuritySubjectAdministratorException,
			NoSuchStateCondition;

	/**
	 * Counterpart of setStrategy for a given activity and condition.
	 */
	public StateConditionStrategy getStrategy(String actId, String scAlias)
			throws SecuritySubjectAdministratorException, NoSuchStateCondition;
}
