package com.ixnovia.model;

/**
 * A TimeEvent represents an Event at a specific time.  The time can be an
 * absolute or relative time expression and can represent an occurrence or
 * duration of an Event.
 *
 */
public interface TimeEvent extends Event {
    /**
     * An expression that denotes when the TimeEvent will take effect.
     * It can denote a relative or an absolute value of time.
     */
    public abstract String getWhen();
}
