package com.ixnovia.marshalling.messaging;

import java.net.SocketAddress;

/**
 * For datagram receivers, returning null or the marshalling null object sends no reply.
 */
public interface MessageListener {
    /** Notifies listener on incoming message
     *
     * @param receiver this
     * @param message message object
     * @param senderAddress return address
     * @return reply object to send back to the sender
     */
    Object onMessage(Receiver receiver, Object message, SocketAddress senderAddress);
}
