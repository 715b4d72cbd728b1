/*
 * Holds a state machine's configuration: the model id, the state conditions declared for it, the
 * activities disabled under each condition alias, the stored metastates per vertex id and a bundle
 * prefix for state texts. Constructors point the inherited administrator, link and guard class
 * fields at this package's implementations. The enable and query methods treat a null alias as the
 * default condition and treat an alias without a disabled set as enabling everything. Removing an
 * activity or replacing a condition keeps the disabled sets in step.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.impl.ActiveConfigurationImpl;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.StateMachineConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the configuration attributes of a the state machine, and declares all the
 * activities, transitions, conditions and states that **can** participate in a state machine.
 * 
 */
public class StateMachineConfigurationImpl extends ActiveConfigurationImpl implements StateMachineConfiguration {
	protected String model;
	// state conditions map the conditions under which the activities will be enabled
    protected Set conditions = new LinkedHashSet();
    // maps condition aliases to the sets of activity ids disabled under that condition
    protected Map disabled = new HashMap();
    /**
     * Vertex id to a map of metastate attributes; StateInstances reads the "active" and "reached"
     * keys from it when a machine is rebuilt.
     */
    protected Map mstates = new HashMap();
    private String bundlePrefix = "";

    protected StateMachineConfigurationImpl(String model, Collection conditions, Set activities, Map disabledMap, Map mstates)
    {
        super(activities);
        adminClass = StateMachineAdministratorImpl.class;
        linkClass = StateMachineLinkImpl.class;
        agc = MachineActivityGuard.class;
        this.mstates = mstates;
        this.model = model;
        // create a not so redundant set
        // that is, remove duplicated entries
        this.conditions = new HashSet(conditions);
        this.disabled = disabledMap;


    }

    public StateMachineConfigurationImpl()
    {
        super();
        adminClass = StateMachineAdministratorImpl.class;
        linkClass = StateMachineLinkImpl.class;
        agc = MachineActivityGuard.class;

    }

    public StateMachineConfigurationImpl(Object id)
    {
        super(id);
        adminClass = StateMachineAdministratorImpl.class;
        linkClass = StateMachineLinkImpl.class;
        agc = MachineActivityGuard.class;
        model = null;
    }

    public StateMachineConfigurationImpl(Object id, String modelId)
    {
        super(id);
        adminClass = StateMachineAdministratorImpl.class;
        linkClass = StateMachineLinkImpl.class;
        agc = MachineActivityGuard.class;
        this.model = modelId;
    }

    public String getModelId() { return model; }
    public void setModelId(String modelId)
    {
        model = modelId;
        // Clearing the model keeps only the default condition's disabled set and empties the
        // conditions.
        if(model == null)
        {
            for(Iterator i = disabled.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                // delete all but the default condition
                if(!entry.getKey().equals(PriorityConditionImpl.DEFAULT_CONDITION.getAlias()))
                    i.remove();
            }
            conditions.clear();
        }
    }
    
    public Set getConditions() { return conditions; }
    public void setConditions(Set conditions) { this.conditions = conditions; }

    /**
     * Replaces the condition with the given alias by pc and moves its disabled set under pc's
     * alias, e.g. replacing "night" by a condition aliased "late" moves night's set to "late".
     * NoSuchStateCondition is raised when the last element is passed without a match; with no
     * conditions at all the loop never runs and pc is simply added.
     */
    public void updateCondition(String alias, com.ixnovia.model.PriorityCondition pc) throws StateMachineAdministratorException, NoSuchStateCondition, StateConditionException
    {
        // remove the existing one
        for(Iterator i = conditions.iterator(); i.hasNext();)
        {
            PriorityCondition condition = (PriorityCondition)i.next();
            if(condition.getAlias().equals(alias))
            {
                // removal through the iterator, not the collection method
                i.remove();
                break;
            }
            else if(!i.hasNext())
                throw new NoSuchStateCondition(alias);
        }
        // add the new one so that substitute it
        conditions.add(pc);
        Set disabledForAlias = (Set)disabled.get(alias);
        if(disabledForAlias != null)
        {
            disabled.remove(alias);
            disabled.put(pc.getAlias(), disabledForAlias);
        }
    }


    public void enableActivity(String actId, String scAlias, boolean enable) throws StateMachineAdministratorException, NoSuchStateCondition
    {
        if(scAlias == null)
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();

        Set disabledForAlias = (Set)disabled.get(scAlias);
        if(disabledForAlias == null)
        {
            // if there is no entry for the alias and we want to enable it - no need to continue
            if(enable)
                return;
            // otherwise create a new entry
            disabledForAlias = new HashSet();
            disabled.put(scAlias, disabledForAlias);
        }
        // Dropping an emptied set keeps the map free of entries that disable nothing;
        // isActivityEnabled answers true for a missing entry either way.
        if(enable) {
            disabledForAlias.remove(actId);
            if(disabledForAlias.isEmpty())
                disabled.remove(scAlias);
            }
        else
            disabledForAlias.add(actId);
    }

    /**
     * An activity is enabled unless its id is in the disabled set for the alias, e.g. with "night"
     * mapped to {a1}, a1 is disabled under "night" but enabled under the default condition when
     * that has no entry.
     */
    public boolean isActivityEnabled(String actId, String scAlias) throws StateMachineAdministratorException, NoSuchStateCondition {
        if(scAlias == null)
            scAlias = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();

        Set disabledForAlias = (Set)disabled.get(scAlias);
        if(disabledForAlias == null)
            return true;
        return disabledForAlias.contains(actId) == false;
    }

    public Map getMetastates() { return mstates; }
    public void setMetastates(Map mstates) {
        // A null map becomes an empty one, so StateInstances can iterate the metastates without a
        // null check.
        if(mstates==null)
            this.mstates = new HashMap();
        else
            this.mstates = mstates;
    }

    public String getStatesBundlePrefix() { return bundlePrefix; }
    public void setStatesBundlePrefix(String prefix) { bundlePrefix = prefix; }

    /**
     * Removes the activity id from every disabled set before the superclass handles the removal;
     * sets left empty stay in the map.
     */
    protected void onActivityRemoved(String aid)
    {
        Set disActs;
        for(Iterator i = disabled.values().iterator(); i.hasNext();) {
            disActs = (Set)i.next();
            disActs.remove(aid);
        }
        super.onActivityRemoved(aid);
    }
}
