package com.ixnovia.model;

/**
 * A reference - an element that is linked to another element in
 * the same model. UML provides a URL reference mechanism for referring to external
 * model elements outside a model. Elements of a model conceptually form a tree.
 */
public interface Reference {
    /**
     * For reference this operation returns a string
     * reference identifier of the referenced element by which id this reference
     * is represented in this model. See also: MOF (Meta Object Facility) specification.
     * @return String
     */
    String getInternalID();
    /**
     * For reference this operation returns a string
     * reference identifier of the referenced element by which id this reference
     * should be represented in other model. See also: MOF specification.
     * @return String
     */
    String getExternalID();
    /**
     * @return Element
     * @throws ExternalReferenceException if the referenced element cannot be resolved
     */
    Element getReferencedElement()
            throws ExternalReferenceException;
    /**
     * Determines whether this reference is
     * connected to the referenced element or does not, i.e. is like a URL reference.
     * @return boolean
     */
    boolean isConnected();
}
