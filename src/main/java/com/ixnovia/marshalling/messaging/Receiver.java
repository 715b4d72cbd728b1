/*
 * Contract for a startable, stoppable endpoint that passes incoming messages to its
 * MessageListener.
 */
package com.ixnovia.marshalling.messaging;

import java.net.InetAddress;

public interface Receiver {

    void start();

    void stop();

    MessageListener getListener();

    void setListener(MessageListener listener);

    int getPort();

    InetAddress getAddress();

}
