package com.ixnovia.marshalling.messaging;

import com.ixnovia.util.Log;

import java.io.IOException;
import java.net.SocketException;

/**
 * Creates stream, datagram and multicast senders and receivers. The implementation is chosen once
 * by the system property below.
 */
public abstract class MessagingFactory {
    public static final String MESSAGING_FACTORY_IMPL_KEY =
            "com.ixnovia.marshalling.messaging.MessagingFactory";
    /** Address that receivers bind to and announce; unset, they take the machine's host on all interfaces. */
    public static final String HOST_KEY = "com.ixnovia.marshalling.messaging.host";
    /** Network interface (e.g. lo) that multicast senders send on and receivers join on; unset, the system's. */
    public static final String MULTICAST_INTERFACE_KEY = "com.ixnovia.marshalling.messaging.multicast.interface";
    /** Time to live of multicast datagrams (0 keeps them on this machine); unset, the socket's default. */
    public static final String MULTICAST_TTL_KEY = "com.ixnovia.marshalling.messaging.multicast.ttl";

    public abstract StreamReceiver newStreamReceiver(int port, MessageListener listener)
            throws SocketException, IOException;
    public abstract DatagramReceiver newDatagramReceiver(String host, int port, MessageListener listener)
            throws SocketException, IOException;
    public abstract MulticastReceiver newMulticastReceiver(String group, int port, MessageListener listener)
            throws SocketException, IOException;

    public abstract StreamSender newStreamSender(String host, int port, ReplyListener listener)
            throws SocketException, IOException;
    public abstract DatagramSender newDatagramSender(String host, int port, ReplyListener listener)
            throws SocketException, IOException;
    public abstract MulticastSender newMulticastSender(String group, int port, ReplyListener listener)
            throws SocketException, IOException;

    private static MessagingFactory instance;

    /**
     * The first call fixes the instance, and later changes to the property have no effect. A named
     * class needs a public no-argument constructor. Failing to load or build it logs the error and
     * throws IllegalStateException.
     */
    public static MessagingFactory getInstance() {
        if (instance!=null) {
            return instance;
        }
        String factClassName = System.getProperty(MESSAGING_FACTORY_IMPL_KEY);
        if (factClassName == null) {
            instance = new DefaultMessagingFactory();
            return instance;
        } else {
           try {
               Class factClass = Class.forName(factClassName);
               instance = (MessagingFactory)factClass.newInstance();
           } catch (Exception e) {
               Log.err(e);
               throw new IllegalStateException(e.getMessage());
           }
            return instance;
        }
    }


}
