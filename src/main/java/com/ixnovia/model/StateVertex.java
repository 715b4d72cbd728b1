package com.ixnovia.model;

/**
 * The abstract class StateVertex is a logical abstraction of
 * elements in a state machine graph. An instance of a concrete sub-class of
 * StateVertex is a vertex in a graph. Subclasses of vertex include State,
 * Junction, and Join. The outgoing property represents the relationship between
 * a StateVertex and outgoing Transitions. The
 * incoming property represents the relationship between a StateVertex
 * and incoming Transitions.
 */
public interface StateVertex extends ModelElement {
	/**
	 * @return the transitions whose source the vertex is.
	 */
	Transition[] getOutgoing();

	/**
	 * @return the transitions whose target the vertex is.
	 */
	Transition[] getIncoming();

	/**
	 * @return a transition whose source the vertex is.
	 */
	Transition getOutgoingTransition( String externalId ) throws NoSuchTransition;

	/**
	 * @return a transition whose target the vertex is.
	 */
	Transition getIncomingTransition( String externalId ) throws NoSuchTransition;
	/**
	 * @return the enclosing state. In case of null, the enclosing state is
	 *         considered as the root state of the state machine.
	 */
	CompositeState getContainer();
	
	/**
	 * Double dispatch: each vertex calls the StateVertexVisitor overload for its own type, and the
	 * value returned by that visit is passed back to the caller as the result.
	 */
	Object accept(StateVertexVisitor vis, Object data);
}
