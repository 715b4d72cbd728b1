/*
 * Control surface that remote-call proxies also implement: start, stop and status of the session,
 * its sender, and calls by method name.
 */
package com.ixnovia.marshalling.messaging;

import java.io.IOException;

public interface CallSession {

    Object invoke(String method, Object[] args) throws Throwable;
    void startCallSession() throws IOException;
    void stopCallSession() throws IOException;
    /**
     * @return RUNNING or STOPPED
     */
    int getCallSessionStatus();
    Sender getSender();

    static final int STOPPED = 0;
    static final int RUNNING = 1;
}
