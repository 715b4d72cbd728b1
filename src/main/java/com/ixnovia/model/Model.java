package com.ixnovia.model;

/**
 * Top-level package that indexes all its elements by id.
 */
public interface Model extends Package {

    public Element getElement(String id);

    /**
     * Accept a visit to all elements contained within this model,
     * directly or indirectly
     */
    public Object acceptAllElements(ModelVisitor mv, Object data);

    public int getElementsCount();

    /**
     * Mutable id; changing it after elements are registered may break id lookups.
     */
    public void setId(String id);
}
