package com.ixnovia.marshalling.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastReceiverImpl extends DatagramReceiverImpl implements MulticastReceiver {

    public MulticastReceiverImpl(String group, int port, MessageListener listener) throws IOException {
        super(new MulticastSocket(port), listener);
        ((MulticastSocket)socket).joinGroup(InetAddress.getByName(group));
    }

}
