/*
 * Datagram sender for multicast groups that also carries a settable reply delay.
 */
package com.ixnovia.marshalling.messaging;

public interface MulticastSender extends DatagramSender{

    long getReplyDelay();
    void setReplyDelay(long delay);
}
