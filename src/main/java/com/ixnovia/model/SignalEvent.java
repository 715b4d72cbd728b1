package com.ixnovia.model;

/**
 * A specification of the receipt of a signal.
 */
public interface SignalEvent extends Event {
    /**
     * @return Signal
     */
    Signal getSignal();
}
