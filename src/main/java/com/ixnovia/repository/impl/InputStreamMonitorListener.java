/*
 * Callbacks for a stream's open, its single-byte and buffered reads, and its close, each naming
 * the monitoring filter as source.
 */
package com.ixnovia.repository.impl;

public interface InputStreamMonitorListener {
    void onOpen(StreamMonitorInputFilter sourceStream);

    void onRead(StreamMonitorInputFilter sourceStream, int b);

    void onRead(StreamMonitorInputFilter sourceStream, byte b[], int len);

    void onClose(StreamMonitorInputFilter sourceStream);
}
