/*
 * Marker interface for senders that send messages as datagrams.
 */
package com.ixnovia.marshalling.messaging;

public interface DatagramSender extends Sender {
}
