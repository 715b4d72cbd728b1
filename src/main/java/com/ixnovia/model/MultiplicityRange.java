package com.ixnovia.model;

/**
 * The bounds are longs; how an unlimited upper bound is encoded is not defined here.
 */
public interface MultiplicityRange extends Element {
    /**
     * The minimum bound of the multiplicity range
     */
    public long getLower();

    /**
     * The maximum bound of the multiplicity range
     */
    public long getUpper();
}
