/*
 * Attaches a state machine model to an active object and runs events through it. The model named
 * by the configuration is loaded by initialize or setMachineModel; StateInstances then tracks
 * which vertices are active, and each transition leaving a State is exposed as an activity keyed
 * by its trigger name. dispatchEvent keeps a queue on dispatchCallStack, so actions raised while
 * an event is being handled wait for the outer loop. Each action is offered to the innermost
 * active states first. Priority conditions are mirrored between conditionsMap and the
 * configuration and reported to session listeners; they only affect representation, not execution.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministratorException;
import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.DispatchLog;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NotAllowedActivity;
import com.ixnovia.active.impl.ActiveAdministratorImpl;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Action;
import com.ixnovia.model.Argument;
import com.ixnovia.model.Attribute;
import com.ixnovia.model.CallAction;
import com.ixnovia.model.CallEvent;
import com.ixnovia.model.CompletionAction;
import com.ixnovia.model.CreateAction;
import com.ixnovia.model.Event;
import com.ixnovia.model.Expression;
import com.ixnovia.model.Feature;
import com.ixnovia.model.Operation;
import com.ixnovia.model.Parameter;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.model.SendAction;
import com.ixnovia.model.Signal;
import com.ixnovia.model.SignalEvent;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StampVisitor;
import com.ixnovia.model.State;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateConditionFactory;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;
import com.ixnovia.model.impl.CallActionImpl;
import com.ixnovia.model.impl.CompletionActionImpl;
import com.ixnovia.model.impl.CreateActionImpl;
import com.ixnovia.model.impl.DefaultModelVisitor;
import com.ixnovia.model.impl.SendActionImpl;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministrator;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.StateMachineConfiguration;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.statemachine.StateMachineSessionListener;
import com.ixnovia.statemachine.TransitionActivity;
import com.ixnovia.statemachine.TransitionException;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.CallStack;

import java.awt.Component;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateMachineAdministratorImpl
    extends ActiveAdministratorImpl
    implements StateMachineAdministrator, MetastateListener
{
    /**
     * Maps each alias to its PriorityCondition, filled from the configuration in the constructor.
     * The default condition is not stored here; getCondition answers for it separately. Add and
     * remove lock this map first and then the configuration's condition set.
     */
    final Map conditionsMap = new HashMap();
    /**
     * Maps each trigger id to its TransitionEventGenerator. Insertion order follows the first
     * transition seen for each id, so getActivities and getTransitions list generators in model
     * order.
     */
    private Map allTransitions = new LinkedHashMap();
    /**
     * Stays null until a model is loaded, and setMachineModel(null) sets it back to null; getStamp
     * and dispatching read it.
     */
    StateInstances verticesInstances;
    /**
     * A LinkedHashSet, so the active object, which the constructor and initialize may both add, is
     * notified once and in registration order.
     */
    protected Set listeners= new LinkedHashSet();
    private StateMachine model;

    /**
     * While a dispatch is running, the top of this stack is the queue of the outermost
     * dispatchEvent; an empty stack means no dispatch is in progress.
     */
    CallStack dispatchCallStack= CallStack.newInstance();

    public StateMachineAdministratorImpl(Active active) 
        throws NoSuchActivityException
    {
        super(active);
        // A later condition with the same alias overwrites an earlier one in the map.
        Set conditions= ((StateMachineConfiguration)config).getConditions();
        for(Iterator iterator = conditions.iterator(); iterator.hasNext();) {
            PriorityCondition condition = (PriorityCondition) iterator.next();
            conditionsMap.put(condition.getAlias(), condition);
        }
        
        if (active instanceof StateMachineListener) {
            addMachineListener((StateMachineListener)active);
        }
    }

    
    /**
     * The model is loaded here rather than in the constructor. Until this runs or setMachineModel
     * is called, no transitions exist and verticesInstances is null.
     */
    public void initialize() {
        StateMachineConfiguration smconf= ((StateMachineConfiguration)config);
        try {
            // A null, empty or "Default" (any case) model id means no model, and the method leaves
            // everything unset.
            if( !(smconf.getModelId() == null 
                || "".equals(smconf.getModelId()) 
                || "Default".equalsIgnoreCase(smconf.getModelId()) ) )
            {
                model= getMachine().getMachineSession().getMachineContainerAdministrator()
                    .getModel(smconf.getModelId());
                verticesInstances= new StateInstances((com.ixnovia.statemachine.StateMachine)active, model);
                verticesInstances.addMetastateListener(this);
                // The create action is dispatched only when the instances are not yet initialized,
                // so the initial entry is not repeated for instances that already report
                // themselves initialized.
                if( !verticesInstances.isInitialized() ) {
                    active.dispatchEvent(new CreateActionImpl());
                }
                collectTransitions();
                /** @TODO Не следовало бы добавить после инициализации? */
                addMachineListener((StateMachineListener)active);
            }
        }
        catch (Exception e) {
            // Only the exact property value "true" swallows the failure: it is logged with the
            // configuration id, plus the repository path when the configuration has one, and the
            // model is dropped. Otherwise runtime exceptions are rethrown as they are and checked
            // ones are wrapped.
            if( "true".equals(System.getProperty("statemachine.ignoreException")) ) {
                String id= "(id = "+ config.getId() +")";
                if( config instanceof RepositoryDocumentConfiguration ) {
                    id= "(id = "+ config.getId()
                        +", path="+ ((RepositoryDocumentConfiguration)config).getFullPath()+")";
                }
                Log.prn("State machine problem "+id+":"+e.getMessage());
                model= null;
            }
            else {
                if( e instanceof RuntimeException ) {
                    throw ((RuntimeException)e);
                }
                throw new RuntimeException(e);
            }
        }
        
    }


    /**
     * Writes the current metastates back into the machine's configuration each time they change,
     * so the configuration follows the running state.
     */
    public void onMetastateChange(StateInstances instances, StateVertexInstance si) {
        StateMachineConfiguration conf= (StateMachineConfiguration) active.getConfiguration();
        conf.setMetastates(instances.getMetastates());
    }
    /**
     * Enter and exit notifications reach machine listeners without the instance or state that
     * changed.
     */
    public void onEnterState(StateInstances instances, StateInstance si) {
        fireOnEnter();
    }
    public void onExitState(StateInstances instances, StateInstance si) {
        fireOnExit();
    }

    

    /**
     * Rebuilds allTransitions from the model. Only transitions whose source narrows to a State are
     * kept. The id is the trigger's name; when that name is empty, the signal or operation name is
     * used. Transitions that share an id become edges of one generator. For example, two
     * transitions triggered by operation "open" from states A and B give a single activity "open"
     * with two edges.
     */
    private void collectTransitions() {
        allTransitions.clear();
        String modelId= ((StateMachineConfiguration)config).getModelId();
        if(modelId == null || "".equals(modelId)) return; //Default sm
        
        if(model == null) return; //For non-statemachine config
        Transition[] trans= model.getTransitions();
        for(int i= 0; i < trans.length; i++) {
            Transition td= trans[i];
            StateVertex src= td.getSource();
            if( src.narrow(State.class) == null ) continue;
            Event tr= td.getTrigger();
            // A transition without a trigger gets the id "", so all such completion transitions
            // share one generator.
            String id= tr != null ? tr.getName() : "";
            // The visitor returns its data argument, "", for other event kinds or when the signal
            // or operation is null, so the id stays "".
            if("".equals(id) && tr != null) { id= tr.accept(
                new DefaultModelVisitor() {
                    public Object visit(SignalEvent se, Object data) {
                        Signal signal = se.getSignal();
                        return signal != null ? signal.getName() : data;
                    }
                    
                    public Object visit(CallEvent ce, Object data) {
                        Operation oper = ce.getOperation();
                        return (oper != null) ? oper.getName() : data;
                    }
                
                }
                , ""
            ).toString();
            }
            if(allTransitions.containsKey(id)) {
                TransitionEventGenerator exist= (TransitionEventGenerator)allTransitions.get(id);
                exist.addEdge(td);
            }
            else {
                TransitionEventGenerator t= new TransitionEventGenerator(td, tr, id);
                allTransitions.put(id, t);
            }
        }
        
    }

    public Set getActivities()
        throws ActiveAdministratorException 
    {
        // Generators are removed and then added again, so entries that compare equal to a
        // generator by id are replaced by it, and generators come after the base activities.
        Set stat= new LinkedHashSet(super.getActivities());
        Collection trans= allTransitions.values();
        stat.removeAll(trans);
        stat.addAll(trans);
        return stat;
    }

    public Activity getActivity(String activityId)
        throws ActiveAdministratorException, NoSuchActivityException
    {
        // A transition generator takes precedence over a base activity with the same id.
        Activity act= (Activity)allTransitions.get(activityId);
        if(act != null) return act;
        return super.getActivity(activityId);
    }

    public boolean hasActivity(String activityId)
        throws ActiveAdministratorException
    {
        boolean has= allTransitions.containsKey(activityId);
        if(has) return true;
        return super.hasActivity(activityId);
    }


    public void addMachineListener(StateMachineListener sml) {
        listeners.add(sml);
    }
    public void removeMachineListener(StateMachineListener sml) {
        listeners.remove(sml);
    }
    public void update(String eventExpression)
        throws StateMachineException
    {
    }
    private void fireOnExit() {
        // Listeners are called in registration order. An exception from one stops the rest from
        // being notified.
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            StateMachineListener listener = (StateMachineListener) iterator.next();
            listener.onExit((com.ixnovia.statemachine.StateMachine)active);
        }
    }
    private void fireOnEnter() {
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            StateMachineListener listener = (StateMachineListener) iterator.next();
            listener.onEnter((com.ixnovia.statemachine.StateMachine)active);
        }
    }

    public Stamp getStamp() {
        // Returns null when no model is loaded.
        if(verticesInstances == null) return null;
        return verticesInstances.getStamp();
    }


    protected StateMachineImpl getMachine() {
        // The active object must be a StateMachineImpl; model loading depends on its machine
        // session.
        return (StateMachineImpl)active;
    }


    /**
     * Add state any condition. Has not any influence to execution. Conditions control only representation.
     * @param condition condition
     * @exception StateMachineAdministratorException internal exception
     */
    public void addConditionInternal(PriorityCondition condition)
        throws StateMachineAdministratorException
    {
        Set conditions= ((StateMachineConfiguration)config).getConditions();
	    // Both add and remove take conditionsMap before the configuration's set, which keeps their
	    // lock order consistent. Session listeners are notified while both locks are held.
	    synchronized (conditionsMap) {
            synchronized (conditions) {
	            conditionsMap.put(condition.getAlias(), condition);
                Set conds= ((StateMachineConfiguration)config).getConditions();
	            // The configuration's set is changed in place and then passed back to
	            // setConditions, so the configuration sees the update.
	            conds.add(condition);
	            ((StateMachineConfiguration)config).setConditions(conds);
	            fireOnAddCondition(condition);
	        }
	    }
	}


    /**
     * Add state any condition. Has not any influence to execution. Conditions control only representation.
     * @param condition condition
     * @exception StateMachineAdministratorException internal exception
     */
    public void addCondition(PriorityCondition condition)
        throws StateMachineAdministratorException
    {
        addConditionInternal(condition);
    }

    /**
     * Update state condition by alias. Has not any influence to execution. Conditions control only representation.
     * @param alias alias
     * @param newAlias new alias
     * @param expression condition expression
     * @param priority priority
     * @exception StateMachineAdministratorException internal exception
     * @exception NoSuchStateCondition when condition with the alias not exist
     * @exception StateConditionException if expression not correct
     */
    public void updateCondition(
        String alias, String newAlias
        , String expression, int priority
    )
        throws StateMachineAdministratorException, NoSuchStateCondition, StateConditionException
    {
        // The default alias is rejected before the lookup, so the default condition can never be
        // renamed or redefined.
        if(PriorityConditionImpl.DEFAULT_CONDITION.getAlias().equals(alias)) {
            throw new StateMachineAdministratorException("Cannot change the properties of the default state condition");
        }
        if(conditionsMap.containsKey(alias)) {
            StateMachineConfiguration cfg= (StateMachineConfiguration)config;
            PriorityCondition newpc= new PriorityConditionImpl(newAlias, expression, priority);
            // The old entry is replaced by a new PriorityConditionImpl. If newAlias already names
            // another condition, that map entry is overwritten. For example, updating "a" to "b"
            // while "b" exists leaves a single "b" holding the new values.
            PriorityCondition oldpc= (PriorityCondition)conditionsMap.remove(alias);
            conditionsMap.put(newAlias, newpc);
            cfg.updateCondition(alias, newpc);
            fireOnConditionUpdated(oldpc, newpc);
        }
        else throw new NoSuchStateCondition(alias);
    }

    /**
     * Remove state condition by alias. Has not any influence to execution. Conditions control only representation.
     * @param scAlias alias
     * @exception StateMachineAdministratorException internal exception
     * @exception NoSuchStateCondition when condition with the alias not exist
     */
    public void removeCondition(String scAlias)
        throws StateMachineAdministratorException, NoSuchStateCondition
    {
        Set conditions= ((StateMachineConfiguration)config).getConditions();
        synchronized (conditionsMap) {
            synchronized (conditions) {
                // The existence check runs inside the locks, so the condition cannot disappear
                // between the check and its removal.
                if(!conditionsMap.containsKey(scAlias)) 
                {
                    throw new NoSuchStateCondition(scAlias);
                }
                PriorityCondition removed= (PriorityCondition)conditionsMap.remove(scAlias);
                // Removal from the configuration is by the condition object itself, not by alias.
                conditions.remove(removed);
                ((StateMachineConfiguration)config).setConditions(conditions);
                fireOnRemoveCondition(removed);
            }
        }
    }

    /**
     * Remove all state conditions. Has not any influence to execution. Conditions control only representation.
     * @exception StateMachineAdministratorException internal exception
     */
    public void removeConditions()
        throws StateMachineAdministratorException
    {
        Set conditions= ((StateMachineConfiguration)config).getConditions();
        synchronized (conditionsMap) {
            synchronized (conditions) {
                // Both collections are cleared in place under the same lock order. No session
                // listener is notified here.
                conditionsMap.clear();
                conditions.clear();
            }
        }
    }
    

    /**
     * Get state condition by alias.
     * @param alias condition alias
     * @exception StateMachineAdministratorException internal exception
     * @exception NoSuchStateCondition when condition with the alias not exist
     */
    public PriorityCondition getCondition(String alias)
        throws StateMachineAdministratorException, NoSuchStateCondition
    {
        // The default condition is always resolvable by its alias, even though it is never stored
        // in conditionsMap.
        if(PriorityConditionImpl.DEFAULT_CONDITION.getAlias().equals(alias)) {
            return PriorityConditionImpl.DEFAULT_CONDITION;
        }
        if(conditionsMap.containsKey(alias)) {
            return (PriorityCondition)conditionsMap.get(alias);
        }
        throw new NoSuchStateCondition(alias);
    }

    /**
     * Check is state condition by alias exist. 
     * @param alias state condition alias
     */
    public boolean hasCondition(String alias) {
        // Only conditionsMap is consulted, so the default condition's alias counts only if a
        // condition with that alias was added.
        return conditionsMap.containsKey(alias);
    }
    

    /**
     * Get a set of conditions.
     * @exception StateMachineAdministratorException internal exception
     */
    public Set getConditions()
        throws StateMachineAdministratorException
    {
        Set conditions= ((StateMachineConfiguration)config).getConditions();
        // The default condition is added to the configuration's own set when it is missing. A copy
        // is returned, so callers cannot change the configuration's set through the result.
        if(conditions != null && !conditions.contains(PriorityConditionImpl.DEFAULT_CONDITION)) {
            conditions.add(PriorityConditionImpl.DEFAULT_CONDITION);
        }
        return new LinkedHashSet(conditions);
    }

    public StateMachine getMachineModel()
        throws StateMachineAdministratorException
    {
        return model;
    }
    public void setMachineModel(String smmid)
        throws StateMachineAdministratorException, StateMachineException, NoSuchModelExeption
    {
        // A null id detaches the model completely: conditions, transitions, model id, metastates
        // and instances are all cleared, and listeners are told the model is null.
        if(smmid == null) {
            conditionsMap.clear();
            allTransitions.clear();
            model= null;
            ((StateMachineConfiguration)config).setModelId(null);
            ((StateMachineConfiguration)config).setMetastates(null);
            verticesInstances= null;
            fireOnSetMachineModel(null);
            return;
        }
        // The model is fetched before anything is cleared. If the lookup throws, the previous
        // model and its conditions stay in place.
        model= getMachine().getMachineSession().getMachineContainerAdministrator()
            .getModel(smmid);
        conditionsMap.clear();
        
        Set conditions= ((StateMachineConfiguration)config).getConditions();
        // Switching models discards all conditions, because their aliases belonged to the old
        // model.
        conditions.clear();
        ((StateMachineConfiguration)config).setConditions(conditions);
        
        
        ((StateMachineConfiguration)config).setModelId(model.getId());
        ((StateMachineConfiguration)config).setMetastates(null);
        verticesInstances= new StateInstances((com.ixnovia.statemachine.StateMachine)active, model);
        verticesInstances.addMetastateListener(this);
        // Unlike initialize, the create action is always dispatched here, so the new model always
        // starts from its initial configuration. The metastates are stored right after that entry.
        active.dispatchEvent(new CreateActionImpl());
        ((StateMachineConfiguration)config).setMetastates(verticesInstances.getMetastates());
        collectTransitions();
        fireOnSetMachineModel(model);
    }
    
    private void fireOnSetMachineModel(StateMachine model) {
        // Only enabled session listeners that are StateMachineSessionListener instances are
        // notified. The other condition events below follow the same pattern.
        ActiveSessionListener[] ll= active.getSession().getEnabledListeners();
        for(int i= 0; i < ll.length; i++) {
            ActiveSessionListener l= ll[i];
            if(l instanceof StateMachineSessionListener) {
                ((StateMachineSessionListener)l).onSetStateMachineModel(
                    (com.ixnovia.statemachine.StateMachine)active, model
                );
            }
        }
    }
    
    private void fireOnAddCondition(PriorityCondition pc) {
        ActiveSessionListener[] ll= active.getSession().getEnabledListeners();
        for(int i= 0; i < ll.length; i++) {
            ActiveSessionListener l= ll[i];
            if(l instanceof StateMachineSessionListener) {
                ((StateMachineSessionListener)l).onStateConditionAdded((com.ixnovia.statemachine.StateMachine)active, pc);
            }
        }
    }
    private void fireOnRemoveCondition(PriorityCondition pc) {
        ActiveSessionListener[] ll= active.getSession().getEnabledListeners();
        for(int i= 0; i < ll.length; i++) {
            ActiveSessionListener l= ll[i];
            if(l instanceof StateMachineSessionListener) {
                ((StateMachineSessionListener)l).onStateConditionRemoved((com.ixnovia.statemachine.StateMachine)active, pc);
            }
        }
    }
    private void fireOnConditionUpdated(PriorityCondition pcold, PriorityCondition pcnew) {
        ActiveSessionListener[] ll= active.getSession().getEnabledListeners();
        for(int i= 0; i < ll.length; i++) {
            ActiveSessionListener l= ll[i];
            if(l instanceof StateMachineSessionListener) {
                ((StateMachineSessionListener)l).onStateConditionChanged((com.ixnovia.statemachine.StateMachine)active, pcold, pcnew);
            }
        }
    }

    /**
     * Writes straight to the configuration without the transition check that enableActivity
     * performs.
     */
    public void enableActivityInternal(String actId, String scAlias, boolean enable)
        throws StateMachineAdministratorException, NoSuchStateCondition
    {
        ((StateMachineConfiguration)config).enableActivity(actId, scAlias, enable);
    }
    
    public void enableActivity(String actId, String scAlias, boolean enable)
        throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException
    {
        // Transition activities cannot be enabled or disabled. The call logs a warning and returns
        // without an exception.
        if(!checkTransitionActivity(actId, scAlias))
            return;
        enableActivityInternal(actId, scAlias, enable);
    }

    private boolean checkTransitionActivity(final String actId, final String scAlias)
        throws NoSuchStateCondition, StateMachineAdministratorException
    {
        // The check looks only at the trigger ids in allTransitions.
        if(allTransitions.containsKey(actId)) {
            Log.warn("Cannot change 'enabled' status for the transition activity "+actId);
            return false;
        }
        return true;
    }
    
    public boolean isActivityEnabled(String actId, String scAlias)
        throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException
    {
        return ((StateMachineConfiguration)config).isActivityEnabled(actId, scAlias);
    }
    public void removeActivity(String activityId)
        throws ActiveAdministratorException, NoSuchActivityException
    {
        // The base administrator is asked to remove the id as well, whether or not a transition
        // had it.
        if(allTransitions.containsKey(activityId)) {
            allTransitions.remove(activityId);
        }
        super.removeActivity(activityId);
    }
    
    public void reset() {
        StateMachineConfiguration smconf= ((StateMachineConfiguration)config);
    }
    
    public Set getTransitions() {
        // Lists only generators that have at least one edge whose source state is active now. A
        // generator whose check throws is logged and left out.
        Set at= new LinkedHashSet();
        for(Iterator iter = allTransitions.values().iterator(); iter.hasNext();) {
            TransitionEventGenerator t= (TransitionEventGenerator) iter.next();
            try { if( t.isAvailable() ) at.add(t); }
            catch (Exception e) { 
                Log.err(e);
            }
        }
        return at;
    }
    public TransitionActivity getTransition(String id) {
        // Returns null, not an exception, for an unknown id.
        return (TransitionActivity)allTransitions.get(id);
    }

    public DispatchStatus[] dispatchEvent(final Action event) {
        // Nested dispatch: queue the action for the outer loop, completion actions first
        if(! (dispatchCallStack.isEmpty()) ) {
            LinkedList queue= (LinkedList) dispatchCallStack.getTop();
            // Completion actions go to the front of the queue and others to the back. For example,
            // if handling a call action raises signal S and then completion C, the queue becomes
            // [C, S], so C runs next.
            if(event instanceof CompletionAction) queue.addFirst(event); 
            else queue.addLast(event);
            // A nested call returns null, because its status is collected by the outer loop.
            return null;
        }
    
        LinkedList queue= new LinkedList();
        queue.addFirst(event);
        dispatchCallStack.enter(queue);
        try {
            List statuses= new ArrayList();
            // Once the machine reaches its finished state, any actions still queued are left
            // unprocessed.
            while(! queue.isEmpty() && ! verticesInstances.isFinished()) {
                Action a= (Action)queue.removeFirst();
                StateMachineContext ctx= dispatchEventInternal(a);
                statuses.add(ctx.getStatus());
            }
            return (DispatchStatus[]) statuses.toArray( new DispatchStatus[statuses.size()] );
        }
        finally {
            // The queue is popped even when dispatching throws, so the next call starts a fresh
            // outer loop.
            dispatchCallStack.leave();
        }
        
    }


    /**
     * Evaluates the action's arguments against the active object's name register and binds them by
     * action kind. Call actions bind to the operation's parameters, send actions to the signal's
     * attributes, and create and completion actions to an empty map. Any other action leaves the
     * binding null and is rejected.
     */
    private StateMachineContext createContext(final Action a, final DispatchLog log) {
        final Object[] values= processArguments(a.getActualArguments(), (NameRegister)active);
        Map binding= (Map) a.accept(
            new DefaultModelVisitor() {
                public Object visit(CallAction ca, Object data) {
                    Parameter[] params= ca.getOperation().getParameters();
                    return bind(params, values);
                }
                public Object visit(SendAction sa, Object map) {
                    // The visitor's data argument is null, so a fresh map is used. Its current
                    // size is the index of the next value. For example, features [x attribute, an
                    // operation, y attribute] with values [1, 2] give x=1 and y=2. There must be
                    // at least as many values as attributes.
                    map= ( new HashMap() );
                    Feature[] features= sa.getSignal().getFeature();
                    for(int i= 0; i < features.length; i++) {
                        Feature feature = features[i];
                        if(feature instanceof Attribute) {
                            Attribute a= (Attribute)feature;
                            Map m= (Map)map;
                            m.put(a.getName(), values[m.size()]);
                        }
                    }
                    return map;
                }
                public Object visit(CreateAction action, Object data) {
                    return new HashMap();
                }
                public Object visit(CompletionAction action, Object data) {
                    return new HashMap();
                }
            }, null
        );
        if(binding == null) {
            throw new UnsupportedOperationException(
                "The action "+a.getClass().getName()+" is not supported atm."
            );
        }
        return new StateMachineContext(
            (com.ixnovia.statemachine.StateMachine)active, (NameRegister)active, binding, a, log
        );
    }



    /**
     * Only IN and INOUT parameters consume a value, taken in order. For example, parameters (a IN,
     * r OUT, b INOUT) with values [5, 6] give a=5 and b=6, and r is not bound.
     */
    private static Map bind(Parameter[] params, Object[] values) {
        Map bindings= new HashMap();
        int parNum= 0;
        for(int i= 0; i < params.length; i++) {
            Parameter param= params[i];
            if( param.getKind() == Parameter.Kind.IN || param.getKind() == Parameter.Kind.INOUT ) {
                bindings.put(param.getName(), values[parNum]);
                parNum++;
            }
        }
        return bindings;
    }

    static Object[] processArguments(Argument[] args, NameRegister context) {
        // A null argument array yields no values. Otherwise every argument is evaluated in order.
        if(args == null) return new Object[0];
        Object[] values= new Object[args.length];
        for(int i= 0; i < args.length; i++) {
            Argument arg= args[i];
            Expression expr= arg.getValue();
            values[i]= expr.evaluate(context);
        }
        return values;
    }
    

    private StateMachineContext disp(State s, Action action, DispatchLog log) 
    {
        // Each call builds a fresh context carrying the given log. When the state instance offers
        // no dispatcher, that context is returned untouched.
        StateInstance inst= verticesInstances.getStateInstance(s);
        
        StateMachineContext ctx= createContext(action, log);
        Dispatcher disp= inst.getDispatcher(action, ctx);
        if(disp != null) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped in
            // TransitionException.
            try { disp.dispatch(); }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw new TransitionException(e); }
        }
        
        return ctx;
    }
    
    StateMachineContext dispatchEventInternal(final Action action) 
    {
        // Before the instances are initialized, for example for the first create action, the
        // action goes to the model's top state with no log.
        if( !verticesInstances.isInitialized() ) {
            return disp(model.getTop(), action, null);
        }
        
        // The stamp tree is visited children first. If a child reports the action dispatched, that
        // result is returned upward. Otherwise this stamp's own state gets the action, along with
        // the child's log. For example, with Top containing A containing A1, A1 is tried before A,
        // and A before Top.
        StateMachineContext ctx= (StateMachineContext) getStamp().accept(
            new StampVisitor() {
                public Object visit(Stamp s, Object data) {
                    StateMachineContext ctx= (StateMachineContext)s.acceptChildren(this, data);
                    if( ctx != null && ctx.getStatus().isDispatched() ) return ctx;
                    
                    DispatchLog log= ctx == null ? null : ctx.getStatus().getLog();
                    State state= (State)model.getModel().getElement(s.getStateId());
                    return disp(state, action, log);
                }
            }
            , null
        );
        
        return ctx;
    }


    public boolean isFinished() {
        return verticesInstances.isFinished();
    }
    



    /**
     * One activity per trigger id, grouping every transition that shares it. Running it turns the
     * trigger into an action and dispatches it on the owning machine. Its identity is its id
     * alone.
     */
    class TransitionEventGenerator implements TransitionActivity, ExecutableActivity {
        /**
         * The first edge comes from the constructor and later ones from addEdge, in model order.
         */
        private final List edges= new ArrayList();
        private final String id;
        private final Event event;
        public TransitionEventGenerator(Transition td, Event event, String id) {
            this.id= id;
            edges.add(td);
            this.event= event;
        }

        public Event getTrigger() {
            return event;
        }

        
        /** @TODO Произвести отработку выдачи сигнала для переходов */
        public Object run(Active target, Object params)
            throws ExecutableActivityException
        {
            // A null target is accepted. Any other target must be this machine's active object.
            if(target != null && !(active.equals(target)) ) throw new ExecutableActivityException(
                "Activity "+getName()+" may be run only for the target "+active.getId()
            );
            // A refusal from the activity guard is raised as a RuntimeException wrapping
            // NotAllowedActivity, not as a checked exception.
            if(!getActivityGuard().allowed(this)) {
                throw new RuntimeException(new NotAllowedActivity("TransitionEventGenerator failed", this));
            }
            final Object[] paramsArray= MarshallingUtils.convertArgumentsToArray(params);
            // A transition without a trigger is a completion transition: the completion of its
            // active source state is dispatched.
            if(event == null) {
                // Uses the completion of the first edge whose source state is active now.
                Action completion= completion();
                if(completion == null) throw new ExecutableActivityException(
                    "Activity "+getName()+" has no active source state"
                );
                return active.dispatchEvent(completion);
            }
            // A call event becomes a call action on its operation, and a signal event becomes a
            // send action. Both receive the converted parameters as their arguments.
            Action action= (Action)event.accept(
                new DefaultModelVisitor() {
                    public Object visit(CallEvent c, Object data) {
                        return new CallActionImpl(paramsArray, c.getOperation());
                    }
                    
                    public Object visit(SignalEvent e, Object data) {
                        return new SendActionImpl(paramsArray, e.getSignal());
                    }
                }
                , null
            );
            return active.dispatchEvent(action);
        }

        public Object getInputParameterTemplate() {
            try {
                // Templates exist only for call events whose operation has a name. That name is
                // looked up as an activity in the container, and the activity's input template is
                // unmarshalled. Every checked failure is rethrown as a RuntimeException.
                if(!(event instanceof CallEvent)) return null;
                String aid= ((CallEvent)event).getOperation().getName();
                if(aid == null || "".equals(aid)) return null;
                Activity action= active.getSession().getContainerAdministrator().getActivity(aid, active);
                
                if( !(action instanceof ExecutableActivity) ) {
                    throw new ExecutableActivityException(
                        "Action in the transition is not "+ExecutableActivity.class.getName()+" instance"
                    );
                }
                
                InputStream templ_is= ((ExecutableActivity) action).getInputTemplate(active);
                return UnmarshallFactory.newInstance().unmarshall(templ_is);
            }
            catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            }
            catch (ExecutableActivityException e) {
                throw new RuntimeException(e);
            }
            catch (MarshallingException e) {
                throw new RuntimeException(e);
            }
        }
        public InputStream getInputTemplate(Active target) 
            throws ExecutableActivityException, MarshallingException
        {
            Object params= getInputParameterTemplate();
            // Returns null when there is no template; otherwise returns the template marshalled to
            // a stream.
            if(params == null) return null;
            return MarshallingUtils.createMarshallStream(params);
        }
        public InputStream execute(Active target, InputStream input)
            throws ExecutableActivityException, MarshallingException
        {
            Object[] args= null;
            if(input != null) {
                // A DataObject input is spread into its data array, and any other value becomes a
                // single argument. The passed target is ignored; the run always uses this
                // machine's active object.
                Object um= UnmarshallFactory.newInstance().unmarshall(input);
                if(um instanceof DataObject) args= ((DataObject)um).getData();
                else args= new Object[] {um};
            }

            Object res= run(active, args);
            // The result is null when dispatching happened inside another dispatch, which returns
            // null; in that case no stream is produced.
            if(res == null) return null;
            return MarshallingUtils.createMarshallStream(res);
        }
    
        public boolean requiresInput(Active target) { 
            // Each call resolves and unmarshalls the template again.
            return !(getInputParameterTemplate() == null); 
        }
        public boolean producesOutput(Active target) { 
            return true;
        }
        public boolean requiresMarshalling() { 
            return true;
        }
        
        public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
            return null;
        }

        public String getName() { 
            return id;
        }
        public String getDescription() { 
            if(event == null) return "";
            return event.getDescription();
        }
        
        public String getId() { 
            return id;
        }
        
        public int hashCode() {
            // hashCode and equals both use only the id, and equals accepts any Activity. This lets
            // getActivities match generators against base activities with the same id.
            return getId().hashCode();
        }
        
        public boolean equals(Object obj) {
            if(!(obj instanceof Activity)) return false;
            return getId().equals( ((Activity)obj).getId() );
        }

        public boolean isAvailable() {
            // The cast to State holds because collectTransitions keeps only edges whose source
            // narrows to a State. Each source's stamp expression is parsed as a state condition
            // and probed against the machine's current stamp; the first match makes the generator
            // available.
            try {
                for(Iterator iterator = edges.iterator(); iterator.hasNext();) {
                    Transition transition = (Transition) iterator.next();
                    State src= (State)transition.getSource().narrow(State.class);
                    Stamp srcStamp= src.getStamp();
                    StateCondition tsCond= StateConditionFactory.newInstance().parse(srcStamp.getExpression());
                    if( tsCond.probe(getStamp()) ) {
                        return true;
                    }
                }
            } catch (StateConditionException e) {
                throw new RuntimeException(e);
            }
            return false;
        }

        /**
         * The completion action of the first edge's source state that is active, or null.
         */
        private Action completion() {
            for(Iterator iterator = edges.iterator(); iterator.hasNext();) {
                State src= (State)((Transition) iterator.next()).getSource().narrow(State.class);
                try {
                    if( StateConditionFactory.newInstance().parse(src.getStamp().getExpression()).probe(getStamp()) ) {
                        // Only the first matching edge is used, so when several sources are
                        // active, the one earlier in model order wins.
                        return new CompletionActionImpl(null, null, null, src);
                    }
                } catch (StateConditionException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }

        private void addEdge(Transition td) {
            // Only collectTransitions calls this, when a later transition shares an existing
            // trigger id.
            edges.add(td);
        }

    }
 
}
