package com.ixnovia.model;

/**
 * The change expression is returned as unparsed text.
 */
public interface ChangeEvent extends Event {
    /**
     * An Expression, the value of which, when evaluated as true, will cause
     * an change event to be raised.
     */
    public String getChangeExpression();

}
