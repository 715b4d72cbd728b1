/*
 * Pluggable factory for remote call receivers, selected by a system property naming a subclass and
 * otherwise DefaultRemoteCallReceiverFactory. A failure to load the named class is logged and
 * raised as IllegalStateException.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.util.Log;

import java.io.IOException;

public abstract class RemoteCallReceiverFactory {

    public static final String REMOTE_CALL_RECEIVER_FACTORY_IMPL_KEY = "com.ixnovia.marshalling.messaging.RemoteCallReceiverFactory";

    public static RemoteCallReceiverFactory newInstance() {
        String factClassName = System.getProperty(REMOTE_CALL_RECEIVER_FACTORY_IMPL_KEY);
        if(factClassName == null) {
            return new DefaultRemoteCallReceiverFactory();
        }
        try {
            Class factClass = Class.forName(factClassName);
            return (RemoteCallReceiverFactory) factClass.newInstance();
        } catch (Exception e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    public abstract RemoteCallReceiver newReceiver(int port, NameRegister register) throws IOException;

    /**
     * Takes a single service object in place of a register; how that object is registered is up to
     * the subclass.
     */
    public abstract RemoteCallReceiver newReceiver(int port, Object service) throws IOException;

}
