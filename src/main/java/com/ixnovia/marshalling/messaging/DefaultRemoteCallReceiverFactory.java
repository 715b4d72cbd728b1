/*
 * Creates RemoteCallReceiverImpl instances on a port, resolving call targets through a
 * NameRegister or a single server object.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;

import java.io.IOException;

public class DefaultRemoteCallReceiverFactory extends RemoteCallReceiverFactory {

    public RemoteCallReceiver newReceiver(int port, NameRegister register) throws IOException {
        return new RemoteCallReceiverImpl(port, register);
    }

    /**
     * Wraps the server in a register that answers every name with it, reports every name present
     * and ignores updates.
     */
    public RemoteCallReceiver newReceiver(int port, final Object server) throws IOException {
        return newReceiver(port, new NameRegister(){
            public Object get(String name) throws NameRegisterException {
                return server;
            }

            public void update(String name, Object value) throws NameRegisterException {
                // do nothing
            }

            public boolean has(String name) {
                return true;
            }
        });
    }
}
