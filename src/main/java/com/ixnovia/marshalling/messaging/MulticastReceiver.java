/*
 * Marker interface for datagram receivers that listen on a multicast group.
 */
package com.ixnovia.marshalling.messaging;

public interface MulticastReceiver extends DatagramReceiver{

}
