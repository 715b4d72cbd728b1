/*
 * Runtime instance of a composite state, which enters and leaves its children and reports when its
 * content has finished. reach enters this state, then enters either every region child (concurrent
 * case) or the one child that the compound transition targets, falling back to the initial
 * pseudostate. leave exits active children before this state itself. Completion is signalled by
 * dispatching a CompletionActionImpl to the machine, both when a final state inside calls
 * onInnerFinished and once every region of a concurrent parent has finished. Regions are counted
 * in completionCounter, which is saved through the metastate map and reset on leave.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.Action;
import com.ixnovia.model.CompositeState;
import com.ixnovia.model.CreateAction;
import com.ixnovia.model.Pseudostate;
import com.ixnovia.model.PseudostateKind;
import com.ixnovia.model.State;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;
import com.ixnovia.model.impl.CompletionActionImpl;
import com.ixnovia.model.impl.DefaultModelVisitor;
import com.ixnovia.model.impl.DefaultStateVertexVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompositeStateInstance extends AbstractStateInstance implements StateInstance{
	public static final String COMPLETED_KEY = "completed";
	/**
	 * Regions that have reported finishing since the last completion or leave; persisted under
	 * COMPLETED_KEY.
	 */
	private int completionCounter;
	public CompositeStateInstance(StateVertex vertex, StateInstances instances) {
		super(vertex, instances);
	}

	/**
	 * Called by a region child from onInnerFinished. Once the counter equals getNumberOfRegions,
	 * e.g. 2 of 2, completion of this state is dispatched and the counter returns to 0; listeners
	 * are notified after both the increment and the reset so the stored count follows each change.
	 */
	void onRegionFinished(){
		completionCounter++;
		instances.fireMetatstateChanged(this);
		if(completionCounter == getNumberOfRegions()){
			instances.getMachine().dispatchEvent(new CompletionActionImpl(null, null, null, (State)descr));
			completionCounter = 0;	
			instances.fireMetatstateChanged(this);
		}
	}
	
	/**
	 * Completion of this state is dispatched first; if this state is itself a region, the
	 * containing composite is then told so it can count finished regions.
	 */
	void onInnerFinished(){
		instances.getMachine().dispatchEvent(new CompletionActionImpl(null, null, null, (State)descr));

		if(((CompositeState) descr).isRegion()){
			CompositeStateInstance ci = (CompositeStateInstance) instances.getStateInstance(descr.getContainer());
			ci.onRegionFinished();
		}
	}
	
	/**
	 * The visitor yields a CreateDispatcher only for a CreateAction on the outermost state (no
	 * container), and that dispatcher is also set on the context; any other action, or a nested
	 * state, gets the superclass dispatcher.
	 */
	public Dispatcher getDispatcher(final Action action, final StateMachineContext ctx) {
		Object res = (Dispatcher) action.accept(new DefaultModelVisitor(){
			public Object visit(CreateAction action, Object data) {
				if(CompositeStateInstance.this.descr.getContainer() == null)
					return new CreateDispatcher(CompositeStateInstance.this, action, ctx);
				return null;
			}
		}, null);
		
		if(res != null){
			ctx.setDispatcher((Dispatcher)res);
			return (Dispatcher)res;
		}
		
		return super.getDispatcher(action, ctx);
	}
	
	/**
	 * Counts subvertices that are composite states; onRegionFinished compares completionCounter
	 * against this number.
	 */
	private int getNumberOfRegions(){
		CompositeState cs = (CompositeState) descr;
		int n = 0;
		StateVertex[] subv = cs.getSubvertices();
		for(int i = 0; i < subv.length; i++)
			if(subv[i] instanceof CompositeState)
				n++;
		return n;
	}
	
	/** 
	 * Enters this composite state and then its regions (if concurrent) or the targeted
	 * direct child, falling back to the initial state.
	 */
	public boolean reach(StateMachineContext context, CompoundTransition ct){
		// The main source is left here only when there is a transition and this state is its main
		// target, so nested states reached further down with the same ct do not leave it again.
		boolean isMainTarget = ct == null || ct.getMainTarget().equals(descr);
		if(ct != null && isMainTarget)
			instances.getVertexInstance(ct.getMainSource()).leave(context, ct);
		enter(context);
		CompositeState cs = (CompositeState) descr;
		// Every region child is reached with the same ct, so each region either enters its own
		// targeted child or its initial state.
		if(cs.isConcurrent()){
			StateVertex[] substates = cs.getSubvertices();
			for(int i = 0; i < substates.length; i++)
				if(substates[i] instanceof State && ((State)substates[i]).isRegion()){
					StateVertexInstance regionInstance = instances.getVertexInstance(substates[i]);
					regionInstance.reach(context, ct);
				}
		}else{
			List direct = new  ArrayList();
			// For each transition, the child of this state on the path to its target is collected;
			// targets outside this state give null and are skipped.
			for(int i = 0; ct != null && i < ct.getTransitions().length; i++){
				Transition transition = ct.getTransitions()[i];
				StateVertex child = getDirectChild(descr, transition.getTarget());
				if(child != null)
					direct.add(instances.getVertexInstance(child));
			}
			// Counts transitions, not distinct children, so two transitions ending anywhere inside
			// this non-concurrent state are rejected.
			if(direct.size() > 1){
				throw new IllegalStateException("There are "+direct.size()+" transitions leading into the non-concurrent state "+descr.getName()+"(id="+descr.getId()+")");
			}else if(direct.isEmpty()){
				// With no targeted child, the initial pseudostate is reached with a null
				// transition and the method returns at once.
				if((cs).getSubvertices().length > 0){
					StateVertex init = getInitialState();
					instances.getVertexInstance(init).reach(context, null);
					return true;
				}
			} else {
				StateVertexInstance childInstance = (StateVertexInstance) direct.get(0);
				childInstance.reach(context, ct);
			}
		}
		// A composite with no subvertices completes as soon as it is entered.
		if(cs.getSubvertices().length == 0){
			instances.getMachine().dispatchEvent(new CompletionActionImpl(null, null, null, (State)descr));
		}
		return true;
	}

	/**
	 * Finds the initial pseudostate among the children; history kinds throw
	 * UnsupportedOperationException, and finding none throws IllegalStateException.
	 */
	private StateVertex getInitialState() {
		CompositeState cs = (CompositeState) descr;
		Pseudostate init = (Pseudostate) cs.acceptChildren(new DefaultStateVertexVisitor(){
			public Object visit(Pseudostate s, Object data) {
				return s.acceptKind(new PseudostateKind.DefaultVisitor(){
					public Object visit(PseudostateKind.Initial i, Pseudostate ps, Object data) {
						return ps;
					}

					public Object visit(PseudostateKind.DeepHistory h, Pseudostate ps, Object data) {
						throw new UnsupportedOperationException("History pseudostate is not supported atm.");
					}

					public Object visit(PseudostateKind.ShallowHistory h, Pseudostate ps, Object data) {
						throw new UnsupportedOperationException("History pseudostate is not supported atm.");
					}}, 
					data);
			}}, 
			null);
		if(init == null)
			throw new IllegalStateException("The composite state "+descr.getName()+" (id="+descr.getId()+") does not have an initial or history states");
		return init;
	}

	/**
	 * Walks up the containers from the given vertex and returns the one whose container is
	 * `container`. Example: target C in B in A, container A: C's parent B is not A, so ancestor
	 * becomes B; B's parent is A, so B is returned. null if the top is passed without meeting
	 * `container`.
	 */
	private StateVertex getDirectChild(StateVertex container, StateVertex ancestor) {
		for(CompositeState parent = ancestor.getContainer(); parent != null; parent = parent.getContainer()){
			if(parent.equals(container))
				return ancestor;
			ancestor = parent;
		}
		return null;
	}

	/**
	 * Only children that are StateInstance and active are left, so pseudostate instances are
	 * skipped; children exit before the counter is reset and this state leaves via super.
	 */
	public boolean leave(StateMachineContext context, CompoundTransition ct){
		CompositeState cs = (CompositeState) descr;
		StateVertex[] subv = cs.getSubvertices();
		for(int i = 0; i < subv.length ; i++){
			StateVertexInstance subvi = instances.getVertexInstance(subv[i]);
			if(subvi instanceof StateInstance){
				if(((StateInstance)subvi).isActive())
					subvi.leave(context, ct);
			}
		}
		completionCounter = 0;
		super.leave(context, ct);
		return true;
	}

	/**
	 * Adds the region counter to the superclass's metastate map.
	 */
	public Map getMetastate(){
		Map ms = super.getMetastate();
		ms.put(COMPLETED_KEY, new Integer(completionCounter));
		return ms;
	}
	
	/**
	 * A map without COMPLETED_KEY keeps the current counter.
	 */
	public void setMetastate(Map mstate){
		super.setMetastate(mstate);
		Integer compl = (Integer) mstate.get(COMPLETED_KEY);
		if(compl != null)
			completionCounter = compl.intValue();
	}
}
