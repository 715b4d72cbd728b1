/*
 * Builds a flat state machine from a list of state aliases. Each alias becomes a state, and each
 * state gets one outgoing transition to every state, itself included. The aliases also form the
 * "States" annotation: reading it returns them, and writing it rebuilds all states and transitions
 * from scratch and hands the model to its registry again when one is set. States and transitions
 * are inner classes that fill the outer maps. There is no composite top, container, entry, exit or
 * guard, and a transition names its target only through a stamp.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Registry;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.Action;
import com.ixnovia.model.Comment;
import com.ixnovia.model.CompositeState;
import com.ixnovia.model.Event;
import com.ixnovia.model.Extension;
import com.ixnovia.model.Guard;
import com.ixnovia.model.LCA;
import com.ixnovia.model.Model;
import com.ixnovia.model.ModelElement;
import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Namespace;
import com.ixnovia.model.NoSuchTransition;
import com.ixnovia.model.Parameter;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StampException;
import com.ixnovia.model.State;
import com.ixnovia.model.StateMachine;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.StateVertexVisitor;
import com.ixnovia.model.Transition;
import com.ixnovia.model.impl.CommentImpl;
import com.ixnovia.model.impl.ModelElementImpl;
import com.ixnovia.statemachine.NoSuchStateDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SimpleModel extends ModelElementImpl implements StateMachine, Serializable {

    /**
     * Maps alias to SimpleStateDescr in first-insertion order. This order sets the order of
     * getStates, of the States annotation and of transition building.
     */
    private Map states = new LinkedHashMap();
    /**
     * Holds every transition of every state, keyed by its "source->target" alias and filled by
     * SimpleStateDescr.connect. Each state also keeps its own outgoing share.
     */
    private Map allTransitions = new LinkedHashMap();

    /**
     * Null when the model is built by a constructor without a registry; register then does
     * nothing.
     */
    private Registry reg;

    public SimpleModel(String id, String[] stateAliases) {
	this(id, id, "N/A", stateAliases);
    }

    public SimpleModel(Registry reg, String id, String name, String descr, String[] stateAliases) {
	super(id, null);
	this.reg = reg;
	setName(name);
	CommentImpl comment = new CommentImpl(null, null);
	comment.setBody(descr);
	setComment(comment);
	init(stateAliases);
    }

    /**
     * Both maps are cleared first, so a second call from setAnnotation replaces the old graph
     * instead of merging with it. The new transition objects start without a trigger, so triggers
     * set before a rebuild are not carried over. A duplicate alias replaces the earlier state
     * object but keeps its first position.
     */
    private void init(String[] stateAliases) {

	states.clear();
	allTransitions.clear();

	for (int i = 0; i < stateAliases.length; i++) {
	    String stateAlias = stateAliases[i];
	    SimpleStateDescr simpleStateDescr = new SimpleStateDescr(getModel(), stateAlias);
	    states.put(stateAlias, simpleStateDescr);
	}
	// Connecting needs the full set of states, so it runs as a second pass. n aliases give n*n
	// transitions; for example, {A, B} gives A->A, A->B, B->A and B->B.
	for (Iterator iter = states.values().iterator(); iter.hasNext();) {
	    SimpleStateDescr sd = (SimpleStateDescr) iter.next();
	    sd.connect(states.values());
	}
    }

    public SimpleModel(String id, String name, String descr, String[] stateAliases) {
	this(null, id, name, descr, stateAliases);
    }

    public Extension getExtension() {
	return null;
    }

    /**
     * Returns a copy, so a caller can't change the model's state map through it.
     */
    public Set getStates() {
	return new LinkedHashSet(states.values());
    }

    public State getState(String alias) throws NoSuchStateDescriptor {
	if (!states.containsKey(alias)) {
	    throw new NoSuchStateDescriptor(this, alias);
	}
	return (State) states.get(alias);
    }

    /**
     * Follows state insertion order, then target order within each state, as init builds them.
     */
    public Transition[] getTransitions() {
	return (Transition[]) allTransitions.values().toArray(new Transition[allTransitions.values().size()]);
    }

    public static final String STATES_ANNOTATION_NAMESPACE = "States";

    /**
     * For the States namespace the aliases are marshalled as an array object in insertion order.
     * Other namespaces go to the superclass. A MarshallingException is rethrown unchecked.
     */
    public Object getAnnotation(String namespace) {
	try {
	    if (STATES_ANNOTATION_NAMESPACE.equals(namespace)) {
		return MarshallingUtils.newArrayObject(states.keySet());
	    } else {
		return super.getAnnotation(namespace);
	    }
	} catch (MarshallingException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * The annotation must be an ArrayObject of strings. Its values replace all states and
     * transitions, and then the model is registered again. The local states array shadows the
     * field; init fills the field.
     */
    public void setAnnotation(String namespace, Object annotation) {
	if (STATES_ANNOTATION_NAMESPACE.equals(namespace)) {
	    String[] states = MarshallingUtils.toStrings((ArrayObject) annotation);
	    init(states);
	    register();
	} else {
	    super.setAnnotation(namespace, annotation);
	}
    }

    private void register() {
	if (reg != null) {
	    reg.register(this);
	}
    }

    public String[] getNamespaces() {
	String[] sup = super.getNamespaces();
	Collection col = new ArrayList(Arrays.asList(sup));
	col.add(STATES_ANNOTATION_NAMESPACE);
	return (String[]) col.toArray(new String[col.size()]);
    }

    public CompositeState getTop() {
	return null;
    }

    public ModelElement getContext() {
	return null;
    }

    /**
     * A state identified only by its alias that owns the transitions leaving it. Equality and hash
     * use the alias alone, so states with the same alias in different models compare equal.
     */
    public class SimpleStateDescr extends ModelElementImpl implements State, Serializable {

	private final String alias;
	private final Map transitions = new HashMap();

	public SimpleStateDescr(Model model, String alias) {

	    super(alias, null);
	    this.alias = alias;
	}

	/**
	 * Creates one transition per state in the collection, this state included, and records it both
	 * here and in the outer allTransitions. A StampException from building the target stamp is
	 * rethrown unchecked.
	 */
	void connect(Collection states) {
	    try {
		for (Iterator iterator = states.iterator(); iterator.hasNext();) {
		    SimpleStateDescr target = (SimpleStateDescr) iterator.next();
		    String tAlias = alias + "->" + target.getId();
		    SimpleTransition st = new SimpleTransition(getModel(), tAlias, this, new Stamp(SimpleModel.this, target.getId()));
		    transitions.put(tAlias, st);
		    allTransitions.put(tAlias, st);
		}
	    } catch (StampException e) {
		throw new RuntimeException(e);
	    }
	}

	public boolean isRegion() {
	    return false;
	}

	public String getId() {
	    return alias;
	}

	public Extension getExtension() {
	    return null;
	}

	public Action getEntry() {
	    return null;
	}

	public Action getExit() {
	    return null;
	}

	public Action getDoActivity() {
	    return null;
	}

	/**
	 * Backed by a HashMap, so the order is unspecified, unlike the model-wide getTransitions.
	 */
	public Transition[] getOutgoing() {
	    return (Transition[]) transitions.values().toArray(new Transition[transitions.values().size()]);
	}

	public Transition[] getInternalTransitions() {
	    return new Transition[0];
	}

	public Transition getInternalTransition(String id) {
	    return null;
	}

	/**
	 * Incoming transitions are not tracked, and the result is null rather than an empty array.
	 */
	public Transition[] getIncoming() {
	    return null;
	}

	public Transition getIncomingTransition(String alias) throws NoSuchTransition {
	    return null;
	}

	public CompositeState getContainer() {
	    return null;
	}

	public Object accept(StateVertexVisitor v, Object data) {
	    return null;
	}

	/**
	 * Looks up by the full source->target alias. An unknown alias gives null, not
	 * NoSuchTransition.
	 */
	public Transition getOutgoingTransition(String alias) throws NoSuchTransition {
	    return (Transition) transitions.get(alias);
	}

	public Stamp getStamp() {
	    return null;
	}

	public Vector getSubmachines() {
	    return new Vector();
	}

	public boolean equals(Object obj) {
	    if (!(obj instanceof SimpleStateDescr))
		return false;
	    return alias.equals(((SimpleStateDescr) obj).alias);
	}

	public int hashCode() {
	    return alias.hashCode();
	}
    }

    /**
     * An event that carries only an action id; every other accessor returns null, false or an
     * empty array. accept passes itself to the visitor, and narrow returns itself only when it is
     * an instance of the given class.
     */
    public static class SimpleTrigger extends AnnotatedImpl implements Event, Serializable {

	private final String action;

	public SimpleTrigger(String actionId) {
	    action = actionId;
	}

	public String getActionId() {
	    return action;
	}

	public String getEvent() {
	    return null;
	}

	public String getGuard() {
	    return null;
	}

	public String getReplyMessage() {
	    return null;
	}

	public String getReplyTarget() {
	    return null;
	}

	public Parameter[] getParameters() {
	    return new Parameter[0];
	}

	public Comment getComment() {
	    return null;
	}

	public Model getModel() {
	    return null;
	}

	public Namespace getNamespace() {
	    return null;
	}

	public String getName() {
	    return null;
	}

	public String getDescription() {
	    return null;
	}

	public String getId() {
	    return null;
	}

	public Registry getRegistry() {
	    return null;
	}

	public Extension getExtension() {
	    return null;
	}

	public boolean isReference() {
	    return false;
	}

	public Object accept(ModelVisitor vis, Object data) {
	    return vis.visit(this, data);
	}

	public Object narrow(Class cls) {
	    if (cls.isInstance(this))
		return this;
	    return null;
	}
    }

    /**
     * A transition whose target is known only through getTargetStamp, since getTarget is null. The
     * trigger is its one mutable field and starts out null.
     */
    public class SimpleTransition extends ModelElementImpl implements Transition, Serializable {

	private final SimpleStateDescr source;
	private final Stamp targetStamp;
	private Event trigger;
	private final String alias;
	private CompositeState lca;

	public SimpleTransition(Model model, String alias, SimpleStateDescr source, Stamp targetStamp) {

	    super(alias, null);
	    this.source = source;
	    this.targetStamp = targetStamp;
	    this.alias = alias;
	    trigger = null;
	}

	public StateVertex getSource() {
	    return source;
	}

	public Stamp getTargetStamp() {
	    return targetStamp;
	}

	public String getId() {
	    return alias;
	}

	public String getName() {
	    return alias;
	}

	public String getDescription() {
	    return "N/A";
	}

	public StateVertex getTarget() {
	    return null;
	}

	public Guard getGuard() {
	    return null;
	}

	public Action getEffect() {
	    return null;
	}

	public StateMachine getStateMachine() {
	    return null;
	}

	/**
	 * Computed from the source and getTarget on the first call and then cached. If LCA yields
	 * null, it is computed again on every call.
	 */
	public CompositeState getLCA() {
	    if (lca == null) {
		lca = LCA.getLCA(new StateVertex[] { getSource(), getTarget() });
	    }
	    return lca;
	}

	public Event getTrigger() {
	    return trigger;
	}

	public void setTrigger(Event event) {
	    trigger = event;
	}

	public Extension getExtension() {
	    return null;
	}

	public String toString() {
	    return this.targetStamp.getName();
	}

	/**
	 * Two transitions are equal when their sources and target stamps are equal; alias and trigger
	 * are ignored. hashCode combines the same two values to stay consistent with equals.
	 */
	public boolean equals(Object obj) {
	    if (!(obj instanceof SimpleTransition))
		return false;
	    SimpleTransition st = (SimpleTransition) obj;
	    return source.equals(st.source) && targetStamp.equals(st.targetStamp);
	}

	public int hashCode() {
	    return source.hashCode() + 37 * targetStamp.hashCode();
	}
    }
}
