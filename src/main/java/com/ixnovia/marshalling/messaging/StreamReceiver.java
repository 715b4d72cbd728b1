/*
 * Marker type for receivers that read from connection streams.
 */
package com.ixnovia.marshalling.messaging;

public interface StreamReceiver extends Receiver {

    
}
