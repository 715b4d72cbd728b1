/*
 * Sends datagrams to a multicast group and hands every reply, from any number of responders, to
 * the ReplyListener. The constructor applies an optional outgoing interface and TTL from system
 * properties to the socket set up by the superclass. The first reply starts a watchdog thread. It
 * stops the reply receiver once no reply has come for rdelay milliseconds, then calls notifyAll on
 * this sender so that threads waiting on the sender's monitor can resume. setReplyDelay changes
 * the timeout that the watchdog reads.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;

public class MulticastSenderImpl extends DatagramSenderImpl implements MulticastSender {

    /**
     * Default reply timeout in milliseconds, copied into rdelay when an instance is created;
     * changing it affects only instances created afterwards.
     */
    public static long MAX_DELAY_BETWEEN_REPLIES = 5000;
    private long rdelay = MAX_DELAY_BETWEEN_REPLIES;

    public MulticastSenderImpl(String group, int port, ReplyListener listener) throws IOException {
        super(group, port, listener);
        String nif = System.getProperty(MessagingFactory.MULTICAST_INTERFACE_KEY);
        if (nif != null)
            socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByName(nif));
        // Integer.getInteger returns null when the property is absent or is not a valid integer,
        // and in that case the socket's default TTL is kept.
        Integer ttl = Integer.getInteger(MessagingFactory.MULTICAST_TTL_KEY);
        if (ttl != null)
            socket.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
    }

    protected Receiver createReplyReceiver(final DatagramSocket socket) throws SocketException {
        return new DatagramReceiverImpl(socket, new MessageListener() {

            // Makes sure only one watchdog thread is started per reply receiver, on the first
            // reply.
            boolean firstReply = true;
            double lastReplyTime;

            public Object onMessage(Receiver receiver, Object message, SocketAddress senderAddress) {
                // Each reply resets the idle clock that the watchdog compares against rdelay.
                lastReplyTime = System.currentTimeMillis();
                final Receiver rec = receiver;
                if(firstReply) {
                    firstReply = false;
                    // watchdog: stops the reply receiver once replies stop arriving
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                while(true) {
                                    // Polls every 500 ms, so with the default 5000 ms the receiver
                                    // stops between about 5000 and 5500 ms after the last reply.
                                    if((System.currentTimeMillis() - lastReplyTime) > rdelay) {
                                        rec.stop();
                                        return;
                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        // An interrupt is only logged; the loop keeps polling
                                        // until the timeout has passed.
                                        Log.err(e);
                                    }
                                }
                            } finally {
                                synchronized(MulticastSenderImpl.this) {
                                    MulticastSenderImpl.this.notifyAll();
                                }
                            }
                        }
                    }).start();
                }
                // Runs on the receiver's thread for every reply, including the first, after any
                // watchdog has been started.
                MulticastSenderImpl.this.listener.onReply(MulticastSenderImpl.this, message, senderAddress);
                return null;
            }

        });
    }

    public long getReplyDelay() {
        return rdelay;
    }

    public void setReplyDelay(long ms) {
        rdelay = ms;
    }

}
