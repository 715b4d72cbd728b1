/*
 * Gives a state machine its security-typed view: the session, configuration, administrator and
 * links it inherits are cast to their security interfaces and handed back. The owner role is not
 * stored here; each call resolves it from the alias of the currently active priority condition
 * through the security administrator. Checked state-condition exceptions from that lookup are
 * rethrown wrapped in RuntimeException, so getOwnerRole declares none.
 */
package com.ixnovia.security.impl;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionLink;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.SecuritySubjectConfiguration;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.impl.StateMachineImpl;

public class SecuritySubjectImpl extends StateMachineImpl implements SecuritySubject
{
    /**
     * Fixed serialization version for this subclass.
     */
    static final long serialVersionUID = 1001L;

    protected SecuritySubjectImpl()
    {
    }

    public SecuritySubjectImpl(SecuritySession session, SecuritySubjectConfiguration config) throws StateMachineException, NoSuchActivityException
    {
        // The superclass receives the session and configuration; getSecuritySession and
        // getSubjectConfiguration later cast them back, so they must be the security types passed
        // here.
        super(session, config);
    }

    public SecuritySession getSecuritySession()
    {
        // Throws ClassCastException if the inherited session is not a SecuritySession.
        return (SecuritySession) getSession();
    }

    public Role getOwnerRole()
    {
        try
        {
            // The owner role depends on which condition is active, so the same subject can report
            // different owner roles over time.
            PriorityCondition sc = getActiveCondition();
            // The inherited admin field is cast to the security administrator; the role is keyed
            // by the condition alias.
            return ((SecuritySubjectAdministrator)admin).getOwnerRole(sc.getAlias());
        }
        catch (NoSuchStateCondition noSuchStateCondition)
        {
            throw new RuntimeException(noSuchStateCondition);
        }
        catch (StateConditionException e)
        {
            throw new RuntimeException(e);
        }
    }

    public SecuritySessionLink createSecurityLink()
    {
        // Whatever link the superclass creates must be a SecuritySessionLink, or this cast fails.
        return (SecuritySessionLink) createLink();
    }

    public SecuritySubjectConfiguration getSubjectConfiguration()
    {
        return (SecuritySubjectConfiguration) config;
    }

    public SecuritySubjectAdministrator getSecurityAdministrator()
    {
        return (SecuritySubjectAdministrator) getAdministrator();
    }
}
