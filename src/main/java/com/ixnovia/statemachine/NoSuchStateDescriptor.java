package com.ixnovia.statemachine;

/**
 * Exception thrown when a state condition descriptor with specified alias does not exist in the model.
 * 
 */
public class NoSuchStateDescriptor extends Exception {
    
    /**
     * The model where the lookup failed. The alias that was searched for appears only in the
     * message and is not stored.
     */
    private final com.ixnovia.model.StateMachine model;
    
    /**
     * Creates NoSuchStateDescriptor exception.
     * 
     * @param model State Machine model.
     * @param alias State descriptor alias.
     */
    public NoSuchStateDescriptor(com.ixnovia.model.StateMachine model, String alias) {
        // The alias is not kept in a field, so callers can recover it only by reading the message
        // text.
        super("No such alias in the model " + alias);
        this.model = model;
    }
    
    /**
     * Returns the model that produced the exception.
     * 
     * @return State machine model.
     */
    public com.ixnovia.model.StateMachine getModel() {
        return model;
    }
}
