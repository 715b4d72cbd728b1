package com.ixnovia.model;

/**
 * A send action creates a signal instance of the type designated by the
 * signal association. The implementation of the action may transport, possibly asynchronously,
 * the signal instance towards its target, which may be either an object or a port. The
 * input arguments of the send action are transfered to the signal instance, and its target
 */
public interface SendAction extends Action {
    /**
     * @return Signal
     */
    Signal getSignal();
}
