package com.ixnovia.model;

/**
 * Guard attached to a transition.
 */
public interface Guard extends ModelElement {
    public BooleanExpression getExpression();

    /**
     * The transition that has this guard.
     */
    public Transition getTransition();
}
