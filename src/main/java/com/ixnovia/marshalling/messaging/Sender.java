package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;

/**
 * Message sender independent of the transport. When a ReplyListener is set, replies are delivered
 * to it rather than read by the caller.
 */
public interface Sender {

    /**
     * sends a message object to the sender target, ie. to open sockets,
     * to a multicast group, etc.
     * @param message the message to send
     * @throws MessagingException if sending the message fails
     * @throws MarshallingException if a marshalling exception occurs
     */
    void send(Object message) throws MessagingException, MarshallingException;

    void setListener(ReplyListener listener);

    ReplyListener getListener();

}
