/*
 * Marker interface for receivers that read messages from datagrams.
 */
package com.ixnovia.marshalling.messaging;

public interface DatagramReceiver extends Receiver {

}
