package com.ixnovia.model;

/**
 * Conditional object for concurrent state machines. The priority value has meaning
 * only at configuration time, where it can be set by the widget developer.
 */
public interface PriorityCondition extends StateCondition {
    /**
     * Higher values take precedence; the default condition uses -1.
     */
    public int getPriority();

}
