/*
 * Sends marshalled objects over stream, datagram and multicast links, and makes mrmi remote calls,
 * all on loopback. An echo listener queues each incoming message and returns a "got …" reply. A
 * reply listener queues whatever comes back to the sender. Each test starts a receiver, usually on
 * a system-chosen port, sends through the matching sender, then polls the queues with 10-second
 * timeouts. It stops the receiver in a finally block. The last test calls GreeterImpl through a
 * Greeter proxy and checks both a returned value and a propagated exception.
 */
package com.ixnovia.marshalling.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Marshalled objects over the stream, datagram and multicast senders and receivers, and mrmi
 * remote calls, all on loopback (the messaging settings that the build gives every test run).
 */
public class MessagingTest {

    /**
     * Filled by the listeners and drained by the test; poll returns null after its timeout, so a
     * lost message fails an assertEquals instead of hanging the test.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();

    /** Keeps each message and answers with a reply naming it. */
    private final MessageListener echo = (receiver, message, from) -> {
        // The returned string object is the reply that the sender's replyListener later receives,
        // e.g. "got anybody?" for the multicast test.
        received.add(message);
        return MarshallingUtils.newStringObject("got " + message);
    };

    /**
     * Queues each reply so the test can poll for it, matching the echo's "got …" text.
     */
    private final ReplyListener replyListener = (sender, reply, from) -> replies.add(reply);

    /** A message longer than one datagram, so the datagram receiver has to join its packets. */
    private static DataObject message() {
        // Each call builds a new, equal object, so the assertions rely on DataObject equality by
        // content rather than identity.
        char[] text = new char[2500];
        Arrays.fill(text, 'x');
        return MarshallingUtils.newDataObject(new Object[] {
                MarshallingUtils.newStringObject(new String(text)), MarshallingUtils.newIntegerObject(42)});
    }

    @Test
    public void streamAndDatagramCarryAMarshalledObject() throws Exception {
        MessagingFactory factory = MessagingFactory.getInstance();
        // Port 0 lets the system choose; the sender reads it back with getPort().
        StreamReceiver stream = factory.newStreamReceiver(0, echo);
        stream.start();
        try {
            // The receiver is expected to bind to a loopback address, so the test stays local.
            assertTrue(stream.getAddress().isLoopbackAddress());
            factory.newStreamSender(stream.getAddress().getHostName(), stream.getPort(), replyListener).send(message());
            // The message arrives before its reply, so received is polled first.
            assertEquals(message(), received.poll(10, TimeUnit.SECONDS));
            assertEquals("got " + message(), String.valueOf(replies.poll(10, TimeUnit.SECONDS)));
        } finally {
            stream.stop();
        }

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        DatagramReceiver datagram = factory.newDatagramReceiver(loopback, 0, echo);
        datagram.start();
        try {
            // The cast gives access to setChunkDelay, which spaces out the packets of the long
            // message. The null reply listener means only received is checked.
            DatagramSenderImpl sender = (DatagramSenderImpl) factory.newDatagramSender(loopback, datagram.getPort(), null);
            sender.setChunkDelay(10);
            sender.send(message());
            assertEquals(message(), received.poll(10, TimeUnit.SECONDS));
        } finally {
            datagram.stop();
        }
    }

    @Test
    public void multicastSenderGetsTheReplyOfItsReceiver() throws Exception {
        MessagingFactory factory = MessagingFactory.getInstance();
        // A multicast receiver needs an explicit port, so a free one is found first.
        int port = freeUdpPort();
        // Sender and receiver join the same default group and port.
        MulticastReceiver receiver = factory.newMulticastReceiver(DatagramReceiverImpl.DEFAULT_GROUP, port, echo);
        receiver.start();
        try {
            factory.newMulticastSender(DatagramReceiverImpl.DEFAULT_GROUP, port, replyListener)
                    .send(MarshallingUtils.newStringObject("anybody?"));
            assertEquals("anybody?", String.valueOf(received.poll(10, TimeUnit.SECONDS)));
            // The echo's reply travels back to the multicast sender's replyListener.
            assertEquals("got anybody?", String.valueOf(replies.poll(10, TimeUnit.SECONDS)));
        } finally {
            receiver.stop();
        }
    }

    /** The interface a remote caller sees. */
    public interface Greeter {
        /**
         * Declares IOException so the receiver's object can raise one for the caller to see.
         */
        StringObject greet(StringObject name) throws IOException;
    }

    /** The receiver's object: refuses nobody but "nobody". */
    public static class GreeterImpl implements Greeter {
        public StringObject greet(StringObject name) throws IOException {
            // Only the exact name "nobody" throws; every other name gets "hello " + name, e.g.
            // "hello joe".
            if ("nobody".equals(name.toString()))
                throw new IOException("nobody to greet");
            return MarshallingUtils.newStringObject("hello " + name);
        }
    }

    @Test
    public void remoteCallReturnsTheValueOrTheException() throws Exception {
        // Port 0 again; the URI below is built from the address and port actually bound.
        RemoteCallReceiver receiver = RemoteCallReceiverFactory.newInstance().newReceiver(0, new GreeterImpl());
        receiver.start();
        try {
            String uri = "mrmi://" + receiver.getAddress().getHostName() + ":" + receiver.getPort() + "/greeter";
            // Calls on the proxy are sent to the receiver, whose GreeterImpl runs greet.
            Greeter greeter = (Greeter) RemoteCallFactory.newInstance().newProxy(Greeter.class, uri);
            assertEquals("hello joe", greeter.greet(MarshallingUtils.newStringObject("joe")).toString());
            try {
                greeter.greet(MarshallingUtils.newStringObject("nobody"));
                // Reached only if the remote IOException did not come back as an exception.
                fail("the remote exception was lost");
            } catch (RemoteCallException e) {
                // The message doubles as the failure text, so a mismatch shows what did arrive.
                assertTrue(e.getMessage(), e.getMessage().contains("nobody to greet"));
            }
        } finally {
            receiver.stop();
        }
    }

    private static int freeUdpPort() throws IOException {
        // Binds a loopback UDP socket to port 0, reads the port the system gave it, and closes the
        // socket so the multicast receiver can bind that port.
        java.net.DatagramSocket s = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }
}
