/*
 * Callbacks for each open, write, flush and close on a StreamMonitorOutputFilter, which is passed
 * to every call; the three write forms mirror those of OutputStream.
 */
package com.ixnovia.repository.impl;

public interface OutputStreamMonitorListener {

	void onOpen(StreamMonitorOutputFilter filter);

	void onWrite(StreamMonitorOutputFilter filter, int b);

	void onWrite(StreamMonitorOutputFilter filter, byte[] b);

	void onWrite(StreamMonitorOutputFilter filter, byte[] b, int off, int len);

	void onFlush(StreamMonitorOutputFilter filter);

	void onClose(StreamMonitorOutputFilter filter);
}
