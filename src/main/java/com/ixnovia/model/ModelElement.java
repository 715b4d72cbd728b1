package com.ixnovia.model;

/**
 * Element that can have a comment and an owning namespace.
 */
public interface ModelElement extends Element {
    /**
     * The comment associated with this element.
     */
    public Comment getComment();
    
    /**
     * The namespace the owns this element
     * @link aggregationByValue
     * @associates <{Namespace}>
     */
    public Namespace getNamespace();
}
