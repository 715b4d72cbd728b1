/*
 * Enforces permissions on changes to a security subject's configuration and turns the role names
 * stored there into Role objects. Each mutating call except setOwnerRole first runs checkSecurity
 * against the ADMINISTRATE activity using the inherited guard `ag`, then forwards to the
 * superclass or to the SecuritySubjectConfiguration held in the inherited `config`. setOwnerRole
 * instead requires that the caller's role supervises both the old and the new owner. The read
 * methods shown do no permission check and fill gaps with defaults: the default role when no roles
 * or owner are stored, and INDEPENDENT when no strategy is stored.
 */
package com.ixnovia.security.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministratorException;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectActivity;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.impl.StateMachineAdministratorImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extension for the {@link com.ixnovia.security.SecuritySubjectAdministrator}.
 */
public class SecuritySubjectAdministratorImpl extends StateMachineAdministratorImpl implements
        SecuritySubjectAdministrator {

    /**
     * Hands the active object to the superclass; a NoSuchActivityException from there propagates
     * unchanged.
     */
    public SecuritySubjectAdministratorImpl(Active active)
            throws NoSuchActivityException {
        super(active);
    }

    /**
     * Throws an unchecked SecurityException when the guard refuses the activity. Callers invoke it
     * before delegating, so a refused call leaves the configuration untouched.
     */
    protected void checkSecurity(Activity act) {
        if (!this.ag.allowed(act)) {
            throw new com.ixnovia.security.SecurityException("Activity " + act.getId() + " prohibited");
        }
    }

    public void associateRole(Role role, String actId, String scAlias) throws SecuritySubjectAdministratorException,
            NoSuchStateCondition, NoSuchActivityException {
        // The configuration stores only the role's name; the Role object is rebuilt from the role
        // factory when getRoles reads it back.
        checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        ((SecuritySubjectConfiguration) config).associateRole(role.getName(), actId, scAlias);
    }

    public void dissociateRole(Role role, String actId, String scAlias) throws SecuritySubjectAdministratorException,
            NoSuchStateCondition, NoSuchActivityException {
        checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        ((SecuritySubjectConfiguration) config).dissociateRole(role.getName(), actId, scAlias);
    }

    /**
     * Runs no permission check. A null from the configuration means nothing is associated, and the
     * result is the default role alone. Otherwise each stored name is resolved through the
     * security session's role factory. One special role then wins over all the others, in the
     * order none-but-me, then all, then default: for names {"A", all, default} the result is just
     * {all}. A stored but empty name set falls through to the end and returns an empty set. A name
     * the factory cannot resolve is rethrown as a RuntimeException.
     */
    public Set getRoles(String actId, String scAlias) throws SecuritySubjectAdministratorException,
            NoSuchStateCondition, NoSuchActivityException {
        try {
            Set roleNames = ((SecuritySubjectConfiguration) config).getRoles(actId, scAlias);
            if (roleNames == null) {
                Set one = new HashSet();
                one.add(((SecuritySubject) active)
                        .getSecuritySession().getRoleFactory().getDefaultRole());
                return one;
            } else {
                // Because the result is a fresh HashSet, the caller can change it without
                // affecting the stored name set.
                Set roles = new HashSet();
                for (Iterator iterator = roleNames.iterator(); iterator.hasNext(); ) {
                    String roleName = (String) iterator.next();
                    Role role = ((SecuritySubject) active).getSecuritySession()
                            .getRoleFactory().getRole(roleName);
                    roles.add(role);
                }

                // none-but-me is checked first, so it beats all and default when more than one is
                // present.
                if (roles.contains(((SecuritySubject) active).getSecuritySession().getRoleFactory().getNoneButMeRole())) {
                    roles.clear();
                    roles.add(((SecuritySubject) active).getSecuritySession().getRoleFactory().getNoneButMeRole());
                    return roles;
                }

                if (roles.contains(((SecuritySubject) active).getSecuritySession().getRoleFactory().getAllRole())) {
                    roles.clear();
                    roles.add(((SecuritySubject) active).getSecuritySession().getRoleFactory().getAllRole());
                    return roles;
                }

                if (roles.contains(((SecuritySubject) active).getSecuritySession().getRoleFactory().getDefaultRole())) {
                    roles.clear();
                    roles.add(((SecuritySubject) active).getSecuritySession().getRoleFactory().getDefaultRole());
                    return roles;
                }

                return roles;
            }
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs no ADMINISTRATE check; permission comes from the current identity's role instead.
     * Example: if the caller's role supervises the old owner X but not the new owner Y, a
     * SecurityException is thrown and the owner stays X.
     */
    public void setOwnerRole(Role newOwner, String scAlias) throws SecuritySubjectAdministratorException,
            NoSuchStateCondition {
        Role curRole = ((SecuritySubject) active).getSecuritySession().getIdentity().getRole();
        // With no owner stored, oldOwner is the default role, so the caller must also supervise
        // the default role.
        Role oldOwner = getOwnerRole(scAlias);

        // Setting the current owner again returns before any permission check, so it never throws.
        if (newOwner.equals(oldOwner)) {
            return;
        }

        boolean permit = false;
        if (curRole.isSupervisedRole(oldOwner) && curRole.isSupervisedRole(newOwner)) {
            permit = true;
        }

        if (permit) {
            ((SecuritySubjectConfiguration) config).setOwnerRole(newOwner.getName(), scAlias);
        } else {
            throw new com.ixnovia.security.SecurityException("Cannot change old owner to new owner.");
        }
    }

    /**
     * A missing owner entry yields the default role, never null. An unresolvable stored name
     * becomes a RuntimeException.
     */
    public Role getOwnerRole(String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
        try {
            String roleName = ((SecuritySubjectConfiguration) config).getOwnerRole(scAlias);
            if (roleName == null) {
                return ((SecuritySubject) active).getSecuritySession().getRoleFactory().getDefaultRole();
            } else {
                return ((SecuritySubject) active).getSecuritySession()
                        .getRoleFactory().getRole(roleName);
            }
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        }
    }

    public void setStrategy(String actId, StateConditionStrategy strategy, String scAlias)
            throws SecuritySubjectAdministratorException, NoSuchStateCondition {
        // The guard check runs before the configuration is touched.
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);

        ag.allowed(SecuritySubjectActivity.ADMINISTRATE);

        ((SecuritySubjectConfiguration) config).setStrategy(actId, strategy, scAlias);
    }

    public void updateCondition(String alias, String newAlias, String expression, int priority)
            throws StateMachineAdministratorException, NoSuchStateCondition, StateConditionException {
        // The security check runs before any change to the condition.
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.updateCondition(alias, newAlias, expression, priority);
    }

    /**
     * Turns a missing strategy into INDEPENDENT, the same value that parse and dump use for a cell
     * with no strategy.
     */
    public StateConditionStrategy getStrategy(String actId, String scAlias)
            throws SecuritySubjectAdministratorException, NoSuchStateCondition {
        StateConditionStrategy strat = ((SecuritySubjectConfiguration) config).getStrategy(actId, scAlias);
        if (strat == null) {
            return StateConditionStrategy.INDEPENDENT;
        } else {
            return strat;
        }
    }

    /**
     * This and the following overrides all gate the inherited operation behind ADMINISTRATE; when
     * the check throws, super is never reached.
     */
    public void setMachineModel(String smmid) throws StateMachineAdministratorException, StateMachineException,
            NoSuchModelExeption {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.setMachineModel(smmid);
    }

    public void addCondition(PriorityCondition condition)
            throws StateMachineAdministratorException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.addCondition(condition);
    }

    public void removeCondition(String scAlias)
            throws StateMachineAdministratorException, NoSuchStateCondition {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.removeCondition(scAlias);
    }

    public void removeConditions()
            throws StateMachineAdministratorException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.removeConditions();
    }

    /**
     * Read-only and unchecked, unlike the other overrides.
     */
    public boolean hasCondition(String alias) {
        return super.hasCondition(alias);
    }

    public void removeActivity(String activityId)
            throws ActiveAdministratorException, NoSuchActivityException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.removeActivity(activityId);
    }

    public void addActivity(String activityId)
            throws ActiveAdministratorException, NoSuchActivityException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.addActivity(activityId);
    }

    public void enableActivity(String actId, String scAlias, boolean enable)
            throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.enableActivity(actId, scAlias, enable);
    }

    /**
     * The current guard decides whether it may be replaced; the new guard only applies to later
     * calls.
     */
    public void setActivityGuard(ActivityGuard ag)
            throws ActiveAdministratorException {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.setActivityGuard(ag);
    }

    /**
     * Resetting also requires ADMINISTRATE.
     */
    public void reset() {
        this.checkSecurity(SecuritySubjectActivity.ADMINISTRATE);
        super.reset();
    }

}
