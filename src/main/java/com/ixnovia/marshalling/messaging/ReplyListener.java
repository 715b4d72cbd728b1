package com.ixnovia.marshalling.messaging;

import java.net.SocketAddress;

/**
 * Callback for replies to sent messages. It may be invoked on a background thread.
 */
public interface ReplyListener {

    /**
     * called when a reply arrives to sender after a message has been sent
     * @param sender message sender which sent the message to the reply goes to
     * @param message reply's message object
     * @param senderAddress address of the reply's sender
     * 
     */
    void onReply(Sender sender, Object message, SocketAddress senderAddress);

}
