package com.ixnovia.statemachine;

/**
 * Thrown when a condition does not exist.
 * 
 */
public class NoSuchStateCondition extends Exception {
    /**
     * The alias that was looked up and not found; it may be null.
     */
    final String alias;
    
    /**
     * Creates the exception instance.
     * 
     * @param alias State condition alias.
     */
    public NoSuchStateCondition(String alias) {
        // The alias is also placed in the message, after "Alias=".
        super("State condition not found. Alias=" + alias);
        this.alias = alias;
    }
    
    /**
     * Returns alias of missing state condition.
     * 
     * @return State condition alias.
     */
    public String getAlias() {
        return alias;
    }
}
