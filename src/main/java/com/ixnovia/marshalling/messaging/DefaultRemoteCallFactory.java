/*
 * Turns Java interface calls into remote calls. newProxy builds a dynamic proxy implementing the
 * caller's interfaces plus CallSession, backed by a CallObjectImpl that holds the target URI and a
 * stream sender to its host and port. Each call outside CallSession is packed into a data object
 * of target URI, method name, parameter types and arguments, then sent. The calling thread blocks
 * until CallReplyListener records the reply and notifies it. A marshalled null becomes null, a
 * marshalled throwable becomes a RemoteCallException, and any other reply is returned as is.
 */
package com.ixnovia.marshalling.messaging;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.ThrowableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class DefaultRemoteCallFactory extends RemoteCallFactory {
    public CallSession newProxy(Class[] intfs, URI uri) throws IOException, SocketException {
        intfs = prepareInterfaces(intfs);
        return (CallSession)Proxy.newProxyInstance(DefaultRemoteCallFactory.class.getClassLoader(), intfs, new CallObjectImpl(uri));
    }

    private Class[] prepareInterfaces(Class[] intfs) {
        // LinkedHashSet keeps the caller's order and drops repeats, so a caller that already lists
        // CallSession doesn't make Proxy reject a duplicate interface.
        Set intfsSet = new LinkedHashSet(Arrays.asList(intfs));
        intfsSet.add(CallSession.class);
        return (Class[])intfsSet.toArray(new Class[intfsSet.size()]);
    }

    private Class[] prepareInterfaces(Class intf) {
        Set intfsSet = new LinkedHashSet();
        intfsSet.add(intf);
        intfsSet.add(CallSession.class);
        return (Class[])intfsSet.toArray(new Class[intfsSet.size()]);
    }

    public CallSession newProxy(Class intf, URI uri) throws IOException, SocketException {
        Class[] intfs = prepareInterfaces(intf);
        return (CallSession)Proxy.newProxyInstance(DefaultRemoteCallFactory.class.getClassLoader(), intfs, new CallObjectImpl(uri));
    }

    public CallSession newProxy(Class[] intfs, String uri) throws IOException, SocketException, URISyntaxException {
        intfs = prepareInterfaces(intfs);
        return (CallSession)Proxy.newProxyInstance(DefaultRemoteCallFactory.class.getClassLoader(), intfs, new CallObjectImpl(new URI(uri)));
    }

    public CallSession newProxy(Class intf, String uri) throws IOException, SocketException, URISyntaxException {
        Class[] intfs = prepareInterfaces(intf);
        return (CallSession)Proxy.newProxyInstance(DefaultRemoteCallFactory.class.getClassLoader(), intfs, new CallObjectImpl(new URI(uri)));
    }

    /**
     * The Method objects of CallSession, which invoke uses to run session calls on the handler
     * itself instead of sending them.
     */
    private static Set callSessionMethods = new HashSet();

    static {
        Method[] methods = CallSession.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            callSessionMethods.add(method);
        }
    }

    /**
     * Serializable with uri, sender and reply transient: the URI is written by hand and the sender
     * rebuilt on read, so a deserialized handler opens its own sender.
     */
    public static class CallObjectImpl implements InvocationHandler, CallSession, Serializable {
        transient URI uri;
        transient StreamSender sender;
        transient Object reply;

        static class CallReplyListener implements ReplyListener, Serializable {

            final CallObjectImpl co;

            public CallReplyListener(CallObjectImpl co){
                this.co = co;
            }

            /**
             * Stores the reply in the handler, then notifies the thread waiting on this listener
             * in sendCallMessage.
             */
            public synchronized void onReply(Sender sender, Object reply, SocketAddress senderAddress) {
                co.reply = reply;
                notify();
            }
        }

        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            // Written after the default fields, so readObject must read it at the same point.
            oos.writeObject(uri);
            oos.flush();
        }

        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            ois.defaultReadObject();
            uri = (URI)ois.readObject();
            // listener is a plain field restored by defaultReadObject, so the rebuilt sender
            // reports to it.
            sender = MessagingFactory.getInstance().newStreamSender(uri.getHost(), uri.getPort(), listener);
        }

        ReplyListener listener;

        public CallObjectImpl(URI uri) throws IOException, SocketException {
            listener = new CallReplyListener(this);
            this.uri = uri;
            sender = MessagingFactory.getInstance().newStreamSender(uri.getHost(), uri.getPort(), listener);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (callSessionMethods.contains(method)) {
                // This handler implements the session methods too, so reflection runs them
                // locally.
                return method.invoke(this, args);
            } else {
                Object ret = sendCallMessage(prepareMessage(method, args));
                if (ret instanceof NullObject) {
                    return null;
                } else if (ret instanceof ThrowableObject) {
                    throw new RemoteCallException((ThrowableObject)ret);
                } else {
                    return ret;
                }
            }
        }

        /**
         * Synchronized on the handler, so only one call is in flight at a time. The listener's
         * monitor is held from before send until wait, so onReply, which needs that monitor, can't
         * notify before the wait begins. The wait has no timeout.
         */
        private synchronized Object sendCallMessage(DataObject dataObject) throws MarshallingException, MessagingException, InterruptedException {
            synchronized(listener) {
                sender.send(dataObject);
                listener.wait();
            }
            return reply;
        }

        private DataObject prepareMessage(Method javaMethod, Object[] args) {
            Object objectId = MarshallingUtils.newStringObject(uri.toString());
            objectId = AnnotatedObjectFactory.annotate(objectId, OBJECT_URL_MEMBER_ANNOTATION);
            Object method = MarshallingUtils.newStringObject(javaMethod.getName());
            method = AnnotatedObjectFactory.annotate(method, METHOD_MEMBER_ANNOTATION);
            // Parameter types travel with the name, so the receiving side gets the call's exact
            // signature.
            Object argsc = MarshallingUtils.newSerializableObject(javaMethod.getParameterTypes());
            argsc = AnnotatedObjectFactory.annotate(argsc, METHOD_ARGS_CLASSES_MEMBER_ANNOTATION);
            Object argsObject = MarshallingUtils.newDataObject(args);
            argsObject = AnnotatedObjectFactory.annotate(argsObject, ARGS_MEMBER_ANNOTATION);
            return MarshallingUtils.newDataObject(new Object[]{objectId, method, argsc, argsObject});
        }

        /**
         * Calls by name throw UnsupportedOperationException; only proxy calls reach the remote
         * side.
         */
        public Object invoke(String methodName, Object[] arguments) throws Throwable {
            throw new UnsupportedOperationException("not implemented yet");
        }

        public void startCallSession() throws IOException{
            sender.start();
        }

        public void stopCallSession() throws IOException{
            sender.stop();
        }

        public Sender getSender() {
            return sender;
        }

        public int getCallSessionStatus() {
            // RUNNING only when the sender is in BATCH_MODE; any other status reads as STOPPED.
            return sender.getStatus() == StreamSender.BATCH_MODE? CallSession.RUNNING: CallSession.STOPPED;
        }
    }

}
