package com.ixnovia.model;

/**
 * Thrown if a stamp cannot be built with respect to the related state machine
 * model. Cause of an exception could be typos or misspellings in the string
 * definition of the stamp.
 * 
 */
public class StampException extends Exception {
    /**
     * Reports an expression that does not fit the state machine model, such as an unknown name or
     * wrong region count.
     */
    public StampException() {
    }

    public StampException( String message ) {
        super( message );
    }

    public StampException( String message, Throwable cause ) {
        super( message, cause );
    }

    public StampException( Throwable cause ) {
        super( cause );
    }
}
