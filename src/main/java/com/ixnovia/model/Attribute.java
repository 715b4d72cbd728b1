package com.ixnovia.model;

/**
 * Structural feature with an optional initial value expression.
 */
public interface Attribute extends StructuralFeature {
    /**
     * Specifies an expression that evaluates to the initial value of the
     * Attribute when an instance is created.
     */
    public Expression getInitialValue();
}
