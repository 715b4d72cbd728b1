/*
 * Runs a TCP server. Its accept loop hands each connection to a pooled Task, which reads
 * marshalled messages one at a time, passes each to the MessageListener and writes back any
 * non-null result. A connection ends when the client sends the stop-session message. The
 * stop-receiver message, which the static close methods send, shuts down the whole server. start
 * blocks until the accept thread is running, and stop closes the server socket and waits for the
 * accept loop to exit; the stopped and running flags are shared by the caller, the accept thread
 * and the tasks.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.util.Log;
import com.ixnovia.util.thread.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class StreamReceiverImpl implements StreamReceiver, Runnable {

    public static final int DEFAULT_PORT = 1971;
    /**
     * Compared by equals in each task; receiving it is confirmed with true, and the server is then
     * closed.
     */
    public static final DataObject STOP_RECEIVER_MSG = MarshallingUtils.newDataObject("STOP RECEIVER");

    private ServerSocket server;
    private MessageListener listener;
    /**
     * Set by stop or by a stop-receiver message; the accept loop uses it to tell a requested close
     * from a socket error.
     */
    private boolean stopped;
    /**
     * True from start until the accept loop exits; stop waits on this object until it turns false.
     */
    private volatile boolean running;

    public StreamReceiverImpl(MessageListener listener) throws IOException {
        this(listener, DEFAULT_PORT);
    }

    public StreamReceiverImpl(MessageListener listener, int port) throws IOException {
        String host = System.getProperty(MessagingFactory.HOST_KEY);
        // A backlog of 0 lets ServerSocket use its default, and a null address binds all local
        // interfaces.
        server = new ServerSocket(port, 0, host == null ? null : InetAddress.getByName(host));
        this.listener = listener;
    }

    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public InetAddress getAddress() {
        try {
            String host = System.getProperty(MessagingFactory.HOST_KEY);
            // Reports the configured host or the local host name rather than the bound address, so
            // without the host property it may not match the interface actually bound.
            return host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void start() {
        Thread t = new Thread(this);
        // The new thread object is locked before it starts, so notifyStarter, which locks the same
        // object, cannot notify before wait has released the lock.
        synchronized(t) {
            running = true;
            t.start();
            try {
                t.wait();
            } catch (InterruptedException e) {
                Log.err(e);
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    public void stop() {
        try {
            synchronized(this) {
                stopped = true;
                server.close();
                while (running) {
                    // Closing the server makes accept throw, so the loop breaks and clears
                    // running.
                    wait();
                }
            }
        } catch (IOException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        } catch (InterruptedException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void run() {
        while (!stopped) {
            Socket socket = null;
            try {
                Log.prn("accepting at " + getAddress().toString() + ":" + getPort());
                // Notifies on every pass, but only the first pass has a waiting starter.
                notifyStarter();
                socket = server.accept();
                Log.prn("accepted at " + getAddress().toString() + ":" + getPort());
                // The Task constructor queues itself on the thread pool, so the loop goes straight
                // back to accepting the next client.
                new Task(socket);
            } catch (SocketException e) {
                if(!stopped) {
                    Log.err(e);
                }
                // A socket error ends the loop; it is logged only when no stop was requested,
                // because closing the server in stop also lands here.
                break;
            } catch (Exception e) {
                // Any other failure is logged and accepting continues.
                Log.err(e);
            }
        }
        Log.prn("server finished at " + getAddress().toString() + ":" + getPort());
        // Clears running under the lock that stop waits on, then wakes it.
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    // wakes up the thread waiting in start()
    private void notifyStarter() {
        synchronized(Thread.currentThread()) {
            Thread.currentThread().notify();
        }
    }

    public static void close(String host) throws IOException, MarshallingException {
        close(host, DEFAULT_PORT);
    }

    public static void close(String host, int port) throws IOException, MarshallingException {
        // Sends the stop-receiver marker on a fresh connection without waiting for the
        // confirmation.
        StreamUtils.marshallToSocket(STOP_RECEIVER_MSG, host, port, false);
    }

    private class Task implements Runnable {

        private final Socket socket;

        public Task(Socket socket) {
            this.socket = socket;
            ThreadPool.getPool().addTask(this);
        }

        public void run() {
            OutputStream os = null;
            InputStream is = null;
            try {
                is = new BufferedInputStream(socket.getInputStream());
                os = new BufferedOutputStream(socket.getOutputStream());
                Object msg, ret;
                while(true) {
                    // Reads exactly one marshalled object per pass; end of stream or bad data
                    // throws and ends the session through the catch below.
                    Object[] msgs = UnmarshallFactory.newInstance().unmarshallObjects(is, 1);
                    msg = msgs[0];
                    // Stop-session is confirmed with true before returning, and the finally block
                    // closes the socket.
                    if(StreamUtils.STOP_SESSION_MSG.equals(msg)) {
                        MarshallingUtils.marshallToStream(MarshallingUtils.getTrue(), os, null);
                        os.flush();
                        return;
                    }
                    if(STOP_RECEIVER_MSG.equals(msg)) {
                        MarshallingUtils.marshallToStream(MarshallingUtils.getTrue(), os, null);
                        os.flush();
                        // Stops the whole server from a task thread; the accept loop then treats
                        // the resulting socket error as a requested stop.
                        stopped = true;
                        server.close();
                        return;
                    } else {
                        ret = listener.onMessage(StreamReceiverImpl.this, msg, null);
                        // When the result is null nothing is written, so the client must not wait
                        // for a reply to that message.
                        if(ret != null) {
                            MarshallingUtils.marshallToStream(ret, os, null);
                            os.flush();
                        }
                    }
                }
            } catch (Exception e) {
                Log.err(e);
                Throwable t = e;
                // Tries to report the failure to the client as a throwable object; errors while
                // doing so are only logged.
                if(os != null && !socket.isOutputShutdown()) {
                    try {
                        MarshallingUtils.marshallToStream(MarshallingUtils.newThrowableObject(t), os, null);
                        os.flush();
                    } catch (MarshallingException e1) {
                        Log.err(e1);
                    } catch (IOException e1) {
                        Log.err(e1);
                    }
                }
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.err(e);
                }
            }
        }

    }

}
