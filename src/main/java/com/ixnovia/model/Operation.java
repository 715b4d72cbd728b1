package com.ixnovia.model;

/**
 * The specification here is a string, unlike Method.getSpecification, which returns an Operation.
 */
public interface Operation extends BehavioralFeature {

    /**
     * The expression body of this operation.
     */
    public String getSpecification();
}
