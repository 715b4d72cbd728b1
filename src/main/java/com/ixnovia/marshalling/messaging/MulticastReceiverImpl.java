/*
 * Datagram receiver on a multicast socket bound to the port, joined to the group on the interface
 * named by MULTICAST_INTERFACE_KEY or on the system default.
 */
package com.ixnovia.marshalling.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MulticastReceiverImpl extends DatagramReceiverImpl implements MulticastReceiver {

    public MulticastReceiverImpl(String group, int port, MessageListener listener) throws IOException {
        super(new MulticastSocket(port), listener);
        // Marked as owned, so the receive loop closes this socket when it ends.
        ownsSocket = true;
        String nif = System.getProperty(MessagingFactory.MULTICAST_INTERFACE_KEY);
        if (nif == null)
            ((MulticastSocket)socket).joinGroup(InetAddress.getByName(group));
        else
            ((MulticastSocket)socket).joinGroup(new InetSocketAddress(group, 0), NetworkInterface.getByName(nif));
    }

}
