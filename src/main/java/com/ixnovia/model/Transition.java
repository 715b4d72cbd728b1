package com.ixnovia.model;

/**
 * A transition is a form of relationship that represents the passage of
 * control from the source state to the destination state (the target of the
 * transition) caused by the trigger occurring.  When the event occurs the
 * guard condition associated with the transition is evaluated.  If the guard
 * evaluates to true the transition and its effect are fired.  The effect
 * is uninterpreted.  One possible interpretation is that the associated
 * effect represents the form of a procedure for communicating with a set
 * of objects to affect changes to the current configuration.
 *
 */
public interface Transition extends ModelElement{
    /**
     * The state control leaves when this transition fires.
     */
    public abstract StateVertex getSource();

    public abstract StateVertex getTarget();

    /**
     * A trigger is the event of a transition.
     * A transition can have at most one trigger, and a trigger can be associated
     * with many transitions.
     */
    public abstract Event getTrigger();

    public abstract Guard getGuard();

    public abstract Action getEffect();

    public abstract StateMachine getStateMachine();

    /**
     *
     * @return the lowest common ancestor of the source and target state or
     * null.
     */
    public abstract CompositeState getLCA();
}
