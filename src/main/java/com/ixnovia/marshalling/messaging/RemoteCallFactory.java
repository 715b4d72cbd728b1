/*
 * Pluggable factory for client proxies that make remote calls. The implementation is chosen at run
 * time by a system property naming a subclass, falling back to DefaultRemoteCallFactory. The four
 * string constants are the member names of a call message. RemoteCallReceiverImpl looks up the
 * same names to find the target URI, method name, argument classes and arguments.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

public abstract class RemoteCallFactory {

    public static final String REMOTE_CALL_FACTORY_IMPL_KEY = "com.ixnovia.marshalling.messaging.RemoteCallFactory";

    public static final StringObject
            OBJECT_URL_MEMBER_ANNOTATION = MarshallingUtils.newStringObject("id"),
            METHOD_MEMBER_ANNOTATION = MarshallingUtils.newStringObject("method"),
            METHOD_ARGS_CLASSES_MEMBER_ANNOTATION = MarshallingUtils.newStringObject("argsc"),
            ARGS_MEMBER_ANNOTATION = MarshallingUtils.newStringObject("args");

    public static RemoteCallFactory newInstance() {
        String factClassName = System.getProperty(REMOTE_CALL_FACTORY_IMPL_KEY);
        if(factClassName == null) {
            return new DefaultRemoteCallFactory();
        }
        try {
            // The named class needs an accessible no-argument constructor; any failure to load,
            // instantiate or cast it is logged and rethrown as IllegalStateException.
            Class factClass = Class.forName(factClassName);
            return (RemoteCallFactory) factClass.newInstance();
        } catch (Exception e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }

    }

    public abstract CallSession newProxy(Class cls, URI url) throws IOException, SocketException;
    public abstract CallSession newProxy(Class cls, String sURL) throws IOException, SocketException, URISyntaxException;
    public abstract CallSession newProxy(Class[] classes, URI uri) throws IOException, SocketException;
    public abstract CallSession newProxy(Class[] classes, String sURL) throws IOException, SocketException, URISyntaxException;

}
