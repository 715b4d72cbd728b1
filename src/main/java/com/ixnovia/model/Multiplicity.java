package com.ixnovia.model;

/**
 * UML allows specifying a Multiplicity to be associated with
 * AssociationEnds or StructuralFeatures.
 */
public interface Multiplicity extends Element {
    /**
     * The range holds the lower and upper bounds.
     */
    public MultiplicityRange getRange();
}
