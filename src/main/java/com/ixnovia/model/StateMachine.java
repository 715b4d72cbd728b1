package com.ixnovia.model;

/**
 * State machine is a specification of the sequences of states that an object or
 * interaction goes through during its lifetime as a result of reacting to
 * discrete events.
 */
public interface StateMachine extends ModelElement {
   /**
    * Namespace name under which a diagram image link annotation is stored.
    */
   public final String IMAGE_LINK_ANNOTATION_NAMESPACE = "diagram image link";    
	/**
	 * @return The top composite state (root state). In case of an concurrent
	 *         context it is anonymous.
	 */
	CompositeState getTop();
	/**	
	 * @return All transitions that are defined in this model.
	 */
	Transition[] getTransitions();
	/** 
	 * @return The model element that encloses and controls this StateMachine.
	 */
	ModelElement getContext();
}
