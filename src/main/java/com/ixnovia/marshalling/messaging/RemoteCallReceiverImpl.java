/*
 * Serves remote calls over a stream receiver. Each incoming DataObject names a target by URI, a
 * method, its argument classes and the arguments. onMessage invokes that method by reflection on
 * the object registered under the URI path. The stream receiver sends back the returned value,
 * with the marshalled null object standing in for a null result. Every failure, from a malformed
 * message to an exception thrown by the invoked method, is returned as a ThrowableObject rather
 * than thrown.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URI;

public class RemoteCallReceiverImpl implements RemoteCallReceiver, MessageListener {

    private final Receiver rcv;
    private NameRegister register;

    public RemoteCallReceiverImpl(int port, NameRegister register) throws IOException {
        this.register = register;
        // The stream receiver is created here but accepts no calls until start is called; this
        // instance is its message listener.
        this.rcv = MessagingFactory.getInstance().newStreamReceiver(port, this);
    }

    public void start() {
        rcv.start();
    }

    public void stop() {
        rcv.stop();
    }

    public void setNameRegister(NameRegister register) {
        this.register = register;
    }

    public NameRegister getNameRegister() {
        return register;
    }

    public int getPort() {
        return rcv.getPort();
    }

    public InetAddress getAddress() {
        return rcv.getAddress();
    }

    public Object onMessage(Receiver receiver, Object message, SocketAddress senderAddress) {
        try {
            if(!(message instanceof DataObject)) {
                return processException(new IllegalArgumentException("bad call message (" + message.toString() + ")"));
            }
            DataObject co = (DataObject) message;
            // Each member is found by the string form of the annotation constants shared with
            // RemoteCallFactory.
            Object urlo = co.findObject(RemoteCallFactory.OBJECT_URL_MEMBER_ANNOTATION.toString());
            if(urlo == null) {
                return processException(new IllegalArgumentException("call message does not contain object url ("
                        + message.toString() + ")"));
            }
            URI uri = new URI(urlo.toString());
            String objectName = uri.getPath();
            // getPath is null for an opaque URI, one whose scheme is not followed by a slash.
            if(objectName == null) {
                return processException(new IllegalArgumentException("object name is null"));
            }
            Object instance = register.get(objectName);
            if(instance == null) {
                return processException(new IllegalArgumentException("object " + objectName + " not found"));
            }
            Object mn = co.findObject(RemoteCallFactory.METHOD_MEMBER_ANNOTATION.toString());
            if(mn == null) {
                return processException(new IllegalArgumentException("call message does not contain a method name ("
                        + message.toString() + ")"));
            }
            Object mac = co.findObject(RemoteCallFactory.METHOD_ARGS_CLASSES_MEMBER_ANNOTATION.toString());
            if(mac == null) {
                return processException(new IllegalArgumentException("call message does not contain a method arguments classes ("
                        + message.toString() + ")"));
            }
            // The argument classes arrive as an annotated value wrapping a Class array; anything
            // else fails the cast, and the resulting exception is returned as a throwable.
            Class[] methodArgCls = (Class[]) ((Annotated) mac).getAnnotatedObject();
            Object argso = co.findObject(RemoteCallFactory.ARGS_MEMBER_ANNOTATION.toString());
            if(argso == null) {
                return processException(new IllegalArgumentException("call message does not contain call arguments ("
                        + message.toString() + ")"));
            }
            if(!(argso instanceof DataObject)) {
                return processException(new IllegalArgumentException("call arguments are not " + DataObject.class.getName()
                        + " instance (" + message.toString() + ")"));
            }
            Object[] args = ((DataObject) argso).getData();
            // NullObject placeholders are turned into real nulls before invocation.
            for(int i = 0; i < args.length; i++) {
                Object passedArg = args[i];
                if(passedArg instanceof NullObject) {
                    args[i] = null;
                }
            }
            // getMethod finds only public methods, inherited ones included, whose parameter
            // classes match exactly.
            Method m = instance.getClass().getMethod(mn.toString(), methodArgCls);
            Object ret = m.invoke(instance, args);
            if(ret != null) {
                return ret;
            } else {
                return MarshallingUtils.getNullObject();
            }
        } catch (InvocationTargetException e) {
            return MarshallingUtils.newThrowableObject(e.getTargetException());
        } catch (Exception e) {
            return MarshallingUtils.newThrowableObject(e); 
        }
    }

    /**
     * Used only for malformed messages, and logs them; the catch blocks above return exceptions
     * without logging.
     */
    private ThrowableObject processException(Throwable t) {
        Log.err(t);
        return MarshallingUtils.newThrowableObject(t);
    }
    
}
