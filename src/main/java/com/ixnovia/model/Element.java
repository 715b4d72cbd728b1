package com.ixnovia.model;

import com.ixnovia.metadata.Annotated;

import java.io.Serializable;

/**
 * Base of all model objects: identified, annotated, serializable and visitable.
 */
public interface Element extends Entity, Annotated, Serializable {
    public Model getModel();
    
    /**
     * The extension attached to an element
     */
    public Extension getExtension();
    
    /**
     * Distinguishes an element that only refers to another element from one that defines it.
     */
    public boolean isReference();
    
    /**
     * Ask the element to narrow to a representation according to the Class 'type'.
     */
    public Object narrow(java.lang.Class type);
    
    public Object accept(ModelVisitor mv, Object data);
}
