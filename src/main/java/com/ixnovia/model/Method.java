package com.ixnovia.model;

/**
 * Implementation of an operation, with its procedure body.
 */
public interface Method extends BehavioralFeature {
    /**
     * <p>The specification of the operation that this method implements.</p>
     */
    public Operation getSpecification();

    /**
     * <p>The procedure that implements the method.</p>
     */
    public ProcedureExpression getBody();
}
