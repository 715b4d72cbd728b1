package com.ixnovia.model;

/**
 * Event raised when an Operation is invoked.
 */
public interface CallEvent extends Event {

    /**
     * The operation whose invocation raises the event.
     * @link aggregationByValue
     * @associates <{Operation}>
     */
    public Operation getOperation();

}
