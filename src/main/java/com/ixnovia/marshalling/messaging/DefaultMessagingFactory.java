/*
 * Default MessagingFactory that builds the stock implementation for each transport (stream, plain
 * datagram and multicast) and passes host, group, port and listener straight through.
 */
package com.ixnovia.marshalling.messaging;

import java.io.IOException;
import java.net.SocketException;

public class DefaultMessagingFactory extends MessagingFactory {

    public StreamReceiver newStreamReceiver(int port, MessageListener listener) throws IOException {
        return new StreamReceiverImpl(listener, port);
    }

    /**
     * The datagram receiver binds a new socket to host and port and closes it when its loop ends.
     */
    public DatagramReceiver newDatagramReceiver(String host, int port, MessageListener listener) throws SocketException {
        return new DatagramReceiverImpl(host, port, listener);
    }

    public MulticastReceiver newMulticastReceiver(String group, int port, MessageListener listener) throws IOException {
        return new MulticastReceiverImpl(group, port, listener);
    }

    public StreamSender newStreamSender(String host, int port, ReplyListener listener) {
        return new StreamSenderImpl(host, port, listener);
    }

    public DatagramSender newDatagramSender(String host, int port, ReplyListener listener) throws SocketException {
        return new DatagramSenderImpl(host, port, listener);
    }

    public MulticastSender newMulticastSender(String group, int port, ReplyListener listener) throws IOException {
        return new MulticastSenderImpl(group, port, listener);
    }
}
