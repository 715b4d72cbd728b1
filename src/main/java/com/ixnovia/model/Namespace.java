package com.ixnovia.model;

/**
 * Element that owns other model elements and resolves names within its scope.
 */
public interface Namespace extends ModelElement {

    /**
     * The model elements owned by the namespace.
     * @link aggregationByValue
     * @associates <{ModelElement}>
     * @supplierCardinality 0..*
     */
    public ModelElement[] getOwnedElements();

    /**
     * Same as getOwnedElements, except those, that were set by their id
     * because of not found element yet by id
     */
    public ModelElement[] getOwnedConnectedElements();

    /**
     * Accept ModelVisitor, with data, for all children of this namespace
     * @param v the visitor
     * @param data the visit data
     */
    public Object acceptChildren(ModelVisitor v, Object data);

    /**
     * Constructs a pattern by splitting the "radix" on separator characters
     * and resolves it using this namespace as the context.
     *
     * @param radix pattern to retrieve from the namespace
     * @param separator Separator character in radix string
     * @param type the class representing the type name string to narrow the type to
     * @return the element found using the pattern
     */
    public Element getElementFromHierarchy(String radix, char separator, java.lang.Class type);
}
