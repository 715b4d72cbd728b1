/*
 * Groups the transitions that fire together and works out the main source and target vertices that
 * bound exits and entries. The constructor takes the least common ancestor of the sources and of
 * the targets, or the shared vertex when all are equal, then climbs containers until both sides
 * sit in one container. Instances are linked with next and prev by junctions and joins so that
 * leave can run along the chain.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.LCA;
import com.ixnovia.model.StateVertex;
import com.ixnovia.model.Transition;

import java.util.Collection;

public class CompoundTransition {
	private final Transition[] tran;
	private final StateVertex mSource;
	private final StateVertex mTarget;
	private CompoundTransition next, prev;

	public CompoundTransition(Collection tran) {
		this((Transition[])tran.toArray(new Transition[tran.size()]));
	}
	
	public CompoundTransition(Transition tran){
		this(new Transition[]{tran});
	}
	
	/**
	 * The array must not be empty, since tran[0] is used for the single-vertex case.
	 */
	public CompoundTransition(Transition [] tran) {
		this.tran = tran;
		StateVertex[] sv = new StateVertex[this.tran.length];
		boolean more = false;
		for(int i = 0; i < sv.length; i++){
			sv[i] = tran[i].getSource();
			if(i > 0 && !sv[i-1].equals(sv[i]))
				more = true;
		}
		StateVertex lcaSrc = more ? LCA.getLCA(sv) : tran[0].getSource();

		sv = new StateVertex[this.tran.length];
		more = false;
		for(int i = 0; i < sv.length; i++){
			sv[i] = tran[i].getTarget();
			if(i > 0 && !sv[i-1].equals(sv[i]))
				more = true;
		}
		StateVertex lcaTrg = more ? LCA.getLCA(sv) : tran[0].getTarget();
		
		StateVertex[] mainVertices = computeMainSourceAndTarget(lcaSrc, lcaTrg);
		this.mSource = mainVertices[0];
		this.mTarget = mainVertices[1];
	}

	/**
	 * s climbs until its container equals t's; if s reaches the top without a match, s restarts
	 * and t moves up one level. Example: s in region R1, t in region R2 of concurrent X ends with
	 * s=R1, t=R2 sharing X, and because X is concurrent both results are X.
	 */
	static StateVertex[] computeMainSourceAndTarget(StateVertex lcaSrc, StateVertex lcaTrg){
		StateVertex s = lcaSrc, t = lcaTrg;
		for(;;){
			if(s.getContainer() != null && !s.getContainer().equals(t.getContainer()))
				s = s.getContainer();
			else if(s.getContainer() == null){
				s = lcaSrc;
				t = t.getContainer();
			}else 
				break;
		}
		if(s.getContainer().isConcurrent())
			return new StateVertex[]{s.getContainer(), s.getContainer()};
		else
			return new StateVertex[]{s, t};		
	}

	public StateVertex getMainSource() {
		return mSource;
	}
	
	public StateVertex getMainTarget() {
		return mTarget;
	}
	
	public Transition[] getTransitions(){
		return tran;
	}

	public Transition getTransition(){
		return tran[0];
	}

	/**
	 * Each linking method also sets the back-link on the other node, keeping next and prev
	 * consistent.
	 */
	public void setNext(CompoundTransition next) {
		this.next = next;
		next.prev = this;
	}

	public void setPrevious(CompoundTransition prev) {
		this.prev = prev;
		prev.next = this;
	}
	
	public CompoundTransition getNext(){
		return next; 
	}
	
	public CompoundTransition getPrevious(){
		return prev; 
	}
}
