package com.ixnovia.statemachine;

import com.ixnovia.model.State;

/**
 * Exception thrown when simple transition does not exist.
 * 
 */
public class NoSuchTransition extends Exception {
    
    /**
     * The state whose transitions were searched. The alias appears only in the message.
     */
    private final State sd;
    
    /**
     * Creates NoSuchTransition for specific state and transition alias.
     * 
     * @param sd State descriptor in which transition was not found.
     * @param alias Transition descriptor alias.
     */
    public NoSuchTransition(State sd, String alias) {
        // The transition alias is not kept in a field, so callers can recover it only by reading
        // the message text.
        super("No such transition in the model " + alias);
        this.sd = sd;
    }
    
    /**
     * Returns the state descriptor that produced the exception.
     * 
     * @return State decriptor.
     */
    public State getStateDescriptor() {
        return sd;
    }
}
