package com.ixnovia.active;

/**
 * Indicates a failure to access an object from a session.
 */
public class NoSuchActiveException extends Exception {
    final Object id;
    /**
     * The session is transient and comes back null after deserialization; the id is kept.
     */
    final transient ActiveSession as;
    
    public NoSuchActiveException(ActiveSession session, Object id) {
        super("No such entity id="+id);
        as=session;
        this.id=id;
    }
    
    public Object getId() {
        return id;
    }
    
    public ActiveSession getSession() {
        return as;
    }
}
