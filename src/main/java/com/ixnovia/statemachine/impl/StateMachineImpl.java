/*
 * A state machine built on the generic active object, forwarding most queries and event dispatch
 * to its StateMachineAdministrator, which holds the stamp, transitions and conditions. It selects
 * the active priority condition by probing every configured condition against the current stamp
 * and keeping the highest-priority match. It also wraps the inherited resource bundle with the
 * session locale. The constructors either check the administrator built from a supplied
 * configuration or build a configuration from a machine id and an optional model id.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.impl.ActiveImpl;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Action;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineAdministrator;
import com.ixnovia.statemachine.StateMachineConfiguration;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.statemachine.StateMachineSessionLink;
import com.ixnovia.statemachine.TransitionActivity;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The state machine implementation fully implements the functionality accomplished to dispatch incoming requests
 * to the corresponding state instances and corresponding activities.
 */
public class StateMachineImpl extends ActiveImpl implements StateMachine, NameRegister, Serializable, StateMachineListener {

    static final long serialVersionUID = 1001L;
    protected StateMachineImpl() { super(); }

    /**
     * The superclass builds admin from the configuration; the later casts to
     * StateMachineAdministrator depend on it, so an administrator of another type is rejected
     * here.
     */
    public StateMachineImpl(StateMachineSession session, StateMachineConfiguration config) throws StateMachineException, NoSuchActivityException
    {
        super(session, config);
        // this is a guard only
        if(!(admin instanceof StateMachineAdministrator))
            throw new StateMachineException("Invalid administrator class. " + StateMachineAdministrator.class + " instance expected.");
    }

    /**
     * These constructors build a configuration whose administrator class is
     * StateMachineAdministratorImpl and make no type check of their own.
     */
    public StateMachineImpl(StateMachineSession session, String id) throws NoSuchActivityException
    {
        super(session, new StateMachineConfigurationImpl(id));
    }

    public StateMachineImpl(StateMachineSession session, String id, String modelId) throws NoSuchActivityException
    {
        super(session, new StateMachineConfigurationImpl(id, modelId));
    }

    public StateMachineSession getMachineSession() { return (StateMachineSession)getSession(); }
    public StateMachineAdministrator getMachineAdministrator() {
        return (StateMachineAdministrator)getAdministrator();
    }

    public StateMachineSessionLink createMachineLink() throws ActiveSessionException { return (StateMachineSessionLink)createLink(); }


    /**
     * The default condition starts as winner, and a matching condition replaces it only with a
     * strictly higher priority, so ties keep the earlier one: for matches of priority 2, 5 and 5
     * and a lower default, the first priority-5 condition wins. With no matches the default is
     * returned.
     */
    public PriorityCondition getActiveCondition() throws StateConditionException
    {
            // the highest priority active condition wins
            Set mc = getMatchingConditions();
            PriorityCondition winner = PriorityConditionImpl.DEFAULT_CONDITION,
                              pc;
            for(Iterator i = mc.iterator(); i.hasNext(); )
            {
                    pc = (PriorityCondition)i.next();
                    if(winner != null && winner.getPriority() >= pc.getPriority()) continue;
                    winner = pc;
            }
            return winner;
    }

    public Set getTransitions() { return ((StateMachineAdministrator)admin).getTransitions(); }
    public TransitionActivity getTransition(String transId) { return ((StateMachineAdministrator)admin).getTransition(transId); }


    public com.ixnovia.model.Stamp getStamp() { return getMachineAdministrator().getStamp(); }
    public com.ixnovia.model.StateMachine getMachineModel() { return getMachineAdministrator().getMachineModel(); }

    public StateCondition getCondition(String alias) throws StateMachineException, NoSuchStateCondition {
        return getMachineAdministrator().getCondition(alias);
    }

    public Set getConditions() {
        return getMachineAdministrator().getConditions();
    }

    /**
     * @return all conditions that match the current stamp
     */
        public Set getMatchingConditions()
        {
            // A LinkedHashSet keeps the order of getConditions, which decides ties in
            // getActiveCondition.
            Set matching = new LinkedHashSet();
            StateCondition stateCondition;
            Stamp stamp = getStamp();
            // Before the machine has a stamp, only the default condition matches.
            if(stamp == null)
            {
                matching.add(PriorityConditionImpl.DEFAULT_CONDITION);
                return matching;
            }
            for(Iterator i = getConditions().iterator(); i.hasNext();)
            {
                stateCondition = (StateCondition)i.next();
                if(stateCondition.probe(stamp))
                    matching.add(stateCondition);
            }
            return matching;
        }

    /**
     * StateMachineListener callbacks that have no behavior here.
     */
    public void onExit(StateMachine sm) {}
    public void onEnter(StateMachine sm) {}

    public DispatchStatus [] dispatchEvent(Action event)
    {
        return ((StateMachineAdministrator)admin).dispatchEvent(event);
    }

    public boolean isFinished()
    {
        return ((StateMachineAdministrator)getAdministrator()).isFinished();
    }

    public StateMachineConfiguration getMachineConfiguration()
    {
        return (StateMachineConfiguration)config;
    }

   /**
    * Returns a new SMResourceBundle on each call, wrapping the inherited bundle with the session's
    * current locale.
    */
   public ResourceBundle getBundle()
   {
       return new SMResourceBundle(super.getBundle(), session.getLocale());
   }

}
