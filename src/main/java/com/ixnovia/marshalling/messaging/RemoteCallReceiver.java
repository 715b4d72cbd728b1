/*
 * Contract for a startable server endpoint that dispatches remote calls to objects held in a
 * NameRegister.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.objects.NameRegister;

import java.net.InetAddress;

public interface RemoteCallReceiver {

    void start();

    void stop();

    void setNameRegister(NameRegister register);

    NameRegister getNameRegister();

    int getPort();
    
    InetAddress getAddress();

}
