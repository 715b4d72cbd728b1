/*
 * Builds and owns the runtime instance of each vertex of a state-machine model, keyed by vertex
 * id, and reads the machine's active configuration back from those instances. The constructor
 * first checks the stored metastates against the model. It then walks the model from its top state
 * with the visitor methods below, so each vertex gets an instance that is handed this object, and
 * finally checks the resulting stamp for consistency. getStamp, isInitialized and isFinished
 * derive their answers from the activity flags of those instances, while the fire methods relay
 * enter, exit and metastate changes to registered listeners.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.CompositeState;
import com.ixnovia.model.FinalState;
import com.ixnovia.model.ModelElementMissingException;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.PseudostateKind;
import com.ixnovia.model.SimpleState;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StampVisitor;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.SynchState;
import com.ixnovia.model.impl.DefaultStateVertexVisitor;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StateInstances implements StateVertexVisitor, PseudostateKind.Visitor {

    final StateMachine machine;
    /**
     * Vertex id to StateVertexInstance, filled by the constructor's model walk and never cleared,
     * so lookups below fail with IllegalArgumentException for an id the model does not contain.
     */
    final Map instances = new HashMap();
    final com.ixnovia.model.StateMachine model;
    /**
     * MetastateListener objects, notified in registration order; a listener must not add or remove
     * listeners inside a callback, because the ArrayList iterator would then throw
     * ConcurrentModificationException.
     */
    final List msListeners = new ArrayList();


    public StateInstances(StateMachine machine, com.ixnovia.model.StateMachine model) {
        // A stored metastate whose id is missing from the model is tolerated only if it holds no
        // live state: it must not be marked active and its reached count must not be positive,
        // otherwise construction fails with ModelElementMissingException.
        Map mstates = ((StateMachineConfiguration)machine.getConfiguration()).getMetastates();
        for(Iterator i = mstates.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String id = (String) entry.getKey();
            Map mstate = (Map) entry.getValue();
            if (model.getModel().getElement(id) == null) {
                Boolean isActive = (Boolean) mstate.get("active");
                if(isActive != null && isActive.booleanValue())
                    throw new ModelElementMissingException(id,
                            "The state " + id + " marked as active cannot be found in the model " + model.getId());
                Integer reached = (Integer) mstate.get("reached");
                if (reached != null && reached.intValue() > 0) {
                    throw new ModelElementMissingException(id,
                            "The join pseudostate " + id + " waiting for completion cannot be found in the model " + model.getId());
                }
            }
        }
        // model must be set here, before isInitialized and getStamp run below, because both start
        // from model.getTop().
        this.machine = machine;
        this.model = model;
        // Registers an instance for every vertex reachable from the top state; composite states
        // recurse into their children, so this one call covers the whole tree.
        model.getTop().accept(this, null);
        if(isInitialized()) {
            Stamp stamp = getStamp();
            // Consistency check over the active stamp: an active concurrent composite needs one
            // sub-stamp per region, e.g. three regions need three sub-stamps, and an active
            // non-concurrent composite with children needs exactly one; any other count throws
            // MetastatesInconsistencyException.
            stamp.accept(new StampVisitor() {
                public Object visit(Stamp s, Object data) {
                    if(s.isComposite()) {
                        CompositeState cs = (CompositeState)model.getModel().getElement(s.getStateId());
                        if(cs.isConcurrent()) {
                            if(s.getSubStamps().length != cs.getSubvertices().length)
                                throw new MetastatesInconsistencyException("State machine "+ machine.getId() +
                                        " problem: Active concurrent state " + cs.getId() + " from model " + model.getId() + " does not have all regions active.");
                        } else {
                            if(cs.getSubvertices().length > 0 && s.getSubStamps().length != 1)
	                            throw new MetastatesInconsistencyException("State machine "+ machine.getId() +
	                                " problem: Active composite state " + cs.getId() + " from model " + model.getId() + " has no active sub-state.");
                        }
                    }
                    // Recursing makes the check reach every nested composite stamp, not only the
                    // top one.
                    return s.acceptChildren(this, data);
                }
            }, null);
        }
    }
    
    
    /**
     * Returns any vertex instance, pseudostates included; unlike getStateInstance it applies no
     * type check.
     */
    public StateVertexInstance getVertexInstance(StateVertex vertex) {
        StateVertexInstance inst = (StateVertexInstance)instances.get(vertex.getId());
        if(inst == null) {
            throw new IllegalArgumentException("No such state vertext instance id=" + vertex.getId());
        } else {
            return inst;
        }
    }

    public CompositeStateInstance getTopInstance() {
        return (CompositeStateInstance) getStateInstance(model.getTop());
    }

    /**
     * Finished means the first active child of the top stamp is a final state; before
     * initialization there is no stamp and the answer is false.
     */
    public boolean isFinished()
    {
        Stamp s = getStamp();
        if(s == null)
            return false;

        return s.getSubStamps()[0].isFinal();
    }

    public StateInstance getStateInstance(StateVertex vertex)
    {
        StateVertexInstance inst = (StateVertexInstance)instances.get(vertex.getId());
        if(inst == null)
            throw new IllegalArgumentException("No such state vertext instance id=" + vertex.getId());
        
        if(!(inst instanceof StateInstance))
            throw new IllegalArgumentException("The vertex id=" + vertex.getId() + " is not a state instance");
        else
            return (StateInstance)inst;
    }

    /**
     * The machine counts as initialized exactly when the top state's instance is active, and
     * getStamp relies on this test.
     */
    public boolean isInitialized()
    {
        return getStateInstance(model.getTop()).isActive(); 
    }

    /**
     * Rebuilds the stamp tree on every call: active simple and final states become leaf stamps,
     * and an active composite becomes a stamp holding the stamps collected from its children. The
     * top state is active once this point is passed, so the list holds its stamp at index 0.
     */
    public Stamp getStamp()
    {
        if(!isInitialized())
            return null;
        List topStamps = (List)model.getTop().accept(new DefaultStateVertexVisitor() {
            public Object visit(SimpleState s, Object subStamps) {
                if(getStateInstance(s).isActive())
                    ((List) subStamps).add(new Stamp(s, (List) null));
                return subStamps;
            }

            public Object visit(CompositeState s, Object subStamps) {
                if(getStateInstance(s).isActive())
                {
                    List subSubStamps = (List)s.acceptChildren(this, new ArrayList());
	                ((List) subStamps).add(new Stamp(s, subSubStamps));
                }
                return subStamps;
            }

            public Object visit(FinalState s, Object subStamps) {
                if(getStateInstance(s).isActive())
                    ((List) subStamps).add(new Stamp(s, (List)null));
                return subStamps;
            }

        }, new ArrayList());
        return (Stamp)topStamps.get(0);
    }

    /**
     * Snapshot keyed by vertex id with only the instances whose metastate is non-null; the map is
     * created anew on each call, so adding or removing entries in it does not affect this object.
     */
    public Map getMetastates()
    {
        Map mstates = new HashMap();
        for(Iterator i = instances.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            StateVertexInstance si = (StateVertexInstance)entry.getValue();
            Object metastate = si.getMetastate();
            if(metastate != null)
                mstates.put(entry.getKey(), metastate);
        }
        return mstates;
    }

    public void addMetastateListener(MetastateListener msl)
    {
        msListeners.add(msl);
    }

    public void removeMetastateListener(MetastateListener msl)
    {
        msListeners.remove(msl);
    }

    /**
     * Package-private, like the other fire methods, so only classes in this package can raise
     * these notifications; each passes this object and the instance to every listener in turn.
     */
    void fireMetatstateChanged(StateVertexInstance si)
    {
        for(Iterator i = msListeners.iterator(); i.hasNext();)
        {
            MetastateListener msl = (MetastateListener)i.next();
            msl.onMetastateChange(this, si);
        }
    }

    void fireEnterState(StateInstance si)
    {
        for(Iterator i = msListeners.iterator(); i.hasNext();)
        {
            MetastateListener msl = (MetastateListener)i.next();
            msl.onEnterState(this, si);
        }
    }

    void fireExitState(StateInstance si)
    {
        for(Iterator i = msListeners.iterator(); i.hasNext();)
        {
            MetastateListener msl = (MetastateListener)i.next();
            msl.onExitState(this, si);
        }
    }

    /**
     * Fallback for a plain State, which gets the same SimpleStateInstance as a SimpleState.
     */
    @Override
    public Object visit(State s, Object data) {
        instances.put(s.getId(), new SimpleStateInstance(s, this));
        return null;
    }

	/**
	 * Pseudostates are dispatched a second time on their kind, with the pseudostate passed as data
	 * so each kind method below can register it under its own id.
	 */
	@Override
	public Object visit(Pseudostate s, Object data) {
		return s.acceptKind(this, s);
	}

    @Override
    public Object visit(SynchState s, Object data) {
        instances.put(s.getId(), new SyncStateInstance(s, this));
        return null;
    }

    @Override
    public Object visit(SimpleState s, Object data) {
        instances.put(s.getId(), new SimpleStateInstance(s, this));
        return null;
    }

    /**
     * The composite is registered before its children are visited, so a parent is always in the
     * map before its sub-vertices.
     */
    @Override
    public Object visit(CompositeState s, Object data) {
        instances.put(s.getId(), new CompositeStateInstance(s, this));
        s.acceptChildren(this, data);
        return null;
    }

    @Override
    public Object visit(FinalState s, Object data) {
        instances.put(s.getId(), new FinalStateInstance(s, this));
        return null;
    }

	@Override
	public Object visit(PseudostateKind.Initial initial, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new InitialStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.DeepHistory history, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new DeepHistoryStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.ShallowHistory history, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new ShallowHistoryStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.Junction junction, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new JunctionStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.Choice choice, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new ChoiceStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.Join join, Pseudostate ps, Object data) {
		instances.put(ps.getId(), new JoinStateInstance(ps, this));
        return null;
	}

	@Override
	public Object visit(PseudostateKind.Fork fork, Pseudostate ps, Object data) {
        instances.put(ps.getId(), new JoinStateInstance(ps, this));
        return null;
	}

    public StateMachine getMachine() { return machine; }
}
