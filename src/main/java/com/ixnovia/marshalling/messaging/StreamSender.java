/*
 * Sender whose connection can be held open as a session; getStatus reports which of the two modes
 * is active.
 */
package com.ixnovia.marshalling.messaging;

import java.io.IOException;

public interface StreamSender extends Sender {

    public static final int AT_ONCE_MODE = 0;
    public static final int BATCH_MODE = 1;

    void start() throws IOException;

    void stop() throws IOException;

    int getStatus();

}
