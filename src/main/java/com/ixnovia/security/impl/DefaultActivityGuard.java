/*
 * Decides whether an activity may run on a security subject by combining the state-machine check
 * inherited from MachineActivityGuard with role associations stored by the subject's security
 * administrator. allowed first asks the superclass, then denies when no identity is logged in and
 * admits administrators outright; other roles go through isAssociated. isAssociated checks the
 * roles tied to the activity under the subject's active state condition. When a non-default
 * condition is active, it also checks the roles under the default condition and merges the two
 * answers with the configured StateConditionStrategy. checkAssociation holds the per-role rules
 * for owners, supervisors and the special none-but-me, default and all roles.
 */
package com.ixnovia.security.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.security.Identity;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectActivity;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.impl.MachineActivityGuard;
import com.ixnovia.util.Log;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Default activity guard for any secured subject.
 *
 */
public class DefaultActivityGuard extends MachineActivityGuard implements ActivityGuard, Serializable {

    /**
     * The guarded object, the same instance passed to the superclass, kept with its
     * SecuritySubject type; its security session, owner role, active condition and administrator
     * feed every check.
     */
    SecuritySubject subject;

    public DefaultActivityGuard(Active active) {
        // checkArg runs before the superclass constructor, because a constructor argument is
        // evaluated before super is invoked, so an object that is not a SecuritySubject is
        // rejected with RuntimeException before any state is set.
        super(checkArg(active));
        subject = (SecuritySubject)active;
    }

    private static Active checkArg(Active active) {
        if (!(active instanceof SecuritySubject)) {
            throw new RuntimeException("DefaultActivityGuard may be associated with the SecuritySubject instances only.");
        }
        return active;
    }


    @Override
    public boolean allowed(Activity activity) {
        Identity ident = null;
        SecuritySession session = subject.getSecuritySession();
        // The identity is read outside the try so that the catch block can still decide on it.
        ident = session.getIdentity();
        try {
            if (!super.allowed(activity)) return false;
            if (ident == null) return false;
            // check role associations
            if (ident.getRole().isAdministrator()) return true;
            return isAssociated(activity, session.getIdentity().getRole());
        } catch (Exception e) {
            // On any failure an administrator is still allowed after the error is logged; everyone
            // else gets the exception, wrapped in RuntimeException unless it already is one.
            if (ident != null && ident.getRole().isAdministrator()) {
                Log.err(e);
                return true;
            }
            else {
                if (e instanceof RuntimeException) throw (RuntimeException)e;
                throw new RuntimeException(e);
            }
        }
    }


    private boolean isAssociated(Activity activity, Role role) throws StateConditionException, SecuritySubjectAdministratorException, NoSuchStateCondition {
        boolean res = checkAssociations(activity, role, getAssociatedRoles(activity));
        StateCondition cond = subject.getActiveCondition();
        // With no active condition, or with the default one, only the first result counts; for
        // example, a null cond returns res directly.
        if (cond == null || cond.equals(PriorityConditionImpl.DEFAULT_CONDITION)) return res;
        StateConditionStrategy strat = subject.getSecurityAdministrator().getStrategy(activity.getId(), cond.getAlias());
        // A missing strategy for this activity id and condition alias falls back to INDEPENDENT.
        if (strat == null) strat = StateConditionStrategy.INDEPENDENT;
        // Roles for the same activity under a null alias, the key used for the default condition.
        boolean dres = checkAssociations(activity, role, getAssociatedRolesInDefaultStateCondition(activity));
        res = strat.accept(res, dres);
        return res;
    }

    private Set getAssociatedRoles(Activity activity) throws StateConditionException, SecuritySubjectAdministratorException, NoSuchStateCondition {
        try {
            PriorityCondition stateCondition = subject.getActiveCondition();
            // A null active condition is looked up with a null alias, the same key as the
            // default-condition roles.
            return (subject.getSecurityAdministrator().getRoles(activity.getId(),
                    stateCondition == null ? null : stateCondition.getAlias()));
        }
        catch (NoSuchActivityException e) {
            // An unknown activity is not a declared failure of this guard and escapes as
            // RuntimeException.
            throw new RuntimeException(e);
        }

    }

    private Set getAssociatedRolesInDefaultStateCondition(Activity activity) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
        try {
            return (subject.getSecurityAdministrator().getRoles(activity.getId(), null));
        }
        catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean checkAssociations(Activity activity, Role role, Set assocRoles) {
        // A single matching association is enough; an empty set gives false.
        for (Iterator iterator = assocRoles.iterator(); iterator.hasNext();) {
            Role assocRole = (Role)iterator.next();
            if (checkAssociation(activity, role, assocRole)) return true;
        }
        return false;
    }


    private boolean checkAssociation(Activity activity, Role role, Role assocRole) {
        /*
        if someRole associated -- check if supervisor - if you are ok or not
        всегда надо проверить принадлежность рабочей роли.
        */
        SecuritySession ssession = subject.getSecuritySession();
        Role owner = subject.getOwnerRole();
        // Branch order matters: an administrator caller wins first, then an administrator
        // association shuts out every other caller, owner included, before the owner test is
        // reached.
        if (role.isAdministrator())
            return true;
        else if (assocRole.isAdministrator() && !role.isAdministrator())
            return false;
        else if (role.equals(owner) || role.isSupervisedRole(owner)) {
            return true;
        }
        else if (assocRole.equals(ssession.getRoleFactory().getNoneButMeRole())) {
            // The owner test above has already returned true for these roles, so a caller reaching
            // the none-but-me association here gets false.
            if (role.equals(owner) || role.isSupervisedRole(owner))
                return true;
            else
                return false;
        }
        else if (assocRole.equals(ssession.getRoleFactory().getDefaultRole())) {
            // activity is compared by reference with the ADMINISTRATE constant. For it the owner
            // test is repeated, and since that test already returned true above, this branch
            // yields false.
            if (activity == SecuritySubjectActivity.ADMINISTRATE) {
                return
                        role.equals(owner) ||
                                role.isSupervisedRole(owner);
            }
            //role doc - can view then, if role == doc || role is in doc.participants
            else {
                // For other activities a caller is also admitted when owner.isSupervisedRole(role)
                // holds, the only test made in that direction.
                return
                        owner.equals(role) ||
                                owner.isSupervisedRole(role) ||
                                role.isSupervisedRole(owner);
            }
        }
        else if (assocRole.equals(ssession.getRoleFactory().getAllRole())) {
            // The all-role association admits any caller.
            return true;
        }
        else {    // general logic
            // Any other association needs the caller's role to equal the associated role or to
            // pass isSupervisedRole against it.
            return role.equals(assocRole) || role.isSupervisedRole(assocRole);
        }
    }
}
