/*
 * Sends marshalled messages over TCP in one of two modes. Before start, or after stop, each send
 * opens its own connection, sends the message and the stop-session marker, and closes it. After
 * start, all sends share one socket until stop sends the stop-session marker and checks for a true
 * confirmation. With a ReplyListener set, each send runs on a new thread that passes the reply, or
 * a throwable, to the listener and then calls notifyAll on this sender. Writes to the shared
 * socket synchronize on this instance so that replies stay matched to their requests.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.net.Socket;

public class StreamSenderImpl implements StreamSender {

    private final int port;
    private final String host;
    private Socket socket;
    private boolean sessionStarted = false;
    private ReplyListener listener;

    public StreamSenderImpl(String host, int port, ReplyListener listener) {
        this.port = port;
        this.host = host;
        socket = null;
        this.listener = listener;
    }

    public void start() throws IOException {
        if(sessionStarted) {
            // A second start without a stop is rejected, so one session holds exactly one socket.
            throw new IllegalStateException("Call session ever started.");
        }
        socket = new Socket(host, port);
        sessionStarted = true;
    }

    public void stop() throws IOException {
        try {
            if(sessionStarted) {
                // Without a session, stop only resets state; if sending the stop message fails,
                // the exception leaves both the socket and the flag unchanged.
                sendStopMessage();
            }
            socket = null;
            sessionStarted = false;
        } catch (MarshallingException e) {
            Log.err(e);
            throw new IOException(e.getMessage());
        }
    }

    public int getStatus() {
        // BATCH_MODE means a session socket is open; AT_ONCE_MODE means each send uses its own
        // connection.
        return sessionStarted ? BATCH_MODE : AT_ONCE_MODE;
    }

    public void send(Object message) throws MessagingException {
        try {
            // Four paths: session or single connection, each either fire-and-forget or with an
            // asynchronous reply.
            if(sessionStarted) {
                if(listener == null) {
                    sendAtom(message);
                } else {
                    sendAtomAndNotify(message);
                }
            } else {
                if(listener == null) {
                    sendAtOnce(message);
                } else {
                    sendAtOnceAndNotify(message);
                }
            }
        } catch (IOException e) {
            throw new MessagingException(e);
        } catch (MarshallingException e) {
            throw new MessagingException(e);
        }
    }

    private synchronized void sendAtom(Object msg) throws MarshallingException, IOException {
        StreamUtils.marshallToSocket(msg, socket, false);
    }

    private void sendAtomAndNotify(final Object message) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Object reply;
                    synchronized(StreamSenderImpl.this) {
                        // Sending and reading the reply happen under one lock so that concurrent
                        // sends on the shared socket cannot interleave.
                        reply = StreamUtils.marshallToSocket(message, socket, true);
                    }
                    listener.onReply(StreamSenderImpl.this, reply, null);
                } catch (Exception e) {
                    Log.err(e);
                    // Failures reach the listener as a throwable object instead of being thrown to
                    // the caller of send.
                    listener.onReply(StreamSenderImpl.this, MarshallingUtils.newThrowableObject(e), null);
                } finally {
                    synchronized(StreamSenderImpl.this) {
                        // Wakes any thread waiting on this sender for an asynchronous send to
                        // finish.
                        StreamSenderImpl.this.notifyAll();
                    }
                }
            }
        }).start();
    }

    private void sendAtOnce(Object msg) throws MarshallingException, IOException {
        StreamUtils.marshallToSocket(msg, host, port, false);
    }

    private void sendAtOnceAndNotify(final Object msg) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs without the lock because each call opens its own connection.
                    Object reply = StreamUtils.marshallToSocket(msg, host, port, true);
                    listener.onReply(StreamSenderImpl.this, reply, null);
                } catch (Exception e) {
                    Log.err(e);
                    listener.onReply(StreamSenderImpl.this, MarshallingUtils.newThrowableObject(e), null);
                } finally {
                    synchronized(StreamSenderImpl.this) {
                        StreamSenderImpl.this.notifyAll();
                    }
                }

            }
        }).start();
    }

    private synchronized void sendStopMessage() throws MarshallingException, IOException {
        Object stopConfirm = StreamUtils.marshallToSocket(StreamUtils.STOP_SESSION_MSG, socket, true);
        // The receiver answers stop-session with true; any other reply is raised as an
        // IOException, and the socket is left open.
        if(!MarshallingUtils.getTrue().equals(stopConfirm)) {
            throw new IOException(stopConfirm.toString());
        }
        socket.close();
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }

    public ReplyListener getListener() {
        return listener;
    }

}
