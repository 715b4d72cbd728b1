package com.ixnovia.model;

/**
 * Exception thrown when a transition is missing from the model.
 */
public class NoSuchTransition extends Exception {
    /**
     * The state vertex that had no matching transition.
     */
    private final StateVertex sd;
    
    /**
     * The alias is appended to the message text.
     */
    public NoSuchTransition(StateVertex sd, String alias) {
        super("No such transition in the model " + alias);
        this.sd = sd;
    }

    /**
     * Getter for the state descriptor that causes the exception
     */
    public StateVertex getStateDescriptor() {
        return this.sd;
    }
}
