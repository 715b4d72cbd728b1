/*
 * Checks that a neighbourhood session finds peers by multicast probes on loopback. A receiver on a
 * free port answers every probe with a properties link to a local repository in a temporary
 * folder. The test shortens the sender's reply delay, then keeps listing the neighbourhood's root
 * folder until the receiver has counted three probes. It asserts that one document is listed,
 * opens its link and reads a file through it. After closing the session, it scans every thread's
 * stack for a run frame of a nested NeighbourRepositoryHandler class.
 */
package com.ixnovia.repository.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnovia.marshalling.messaging.MessagingFactory;
import com.ixnovia.marshalling.messaging.MulticastReceiver;
import com.ixnovia.marshalling.messaging.MulticastSenderImpl;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A neighbourhood session probes its group on loopback; a peer (the project's multicast
 * receiver) answers with the link to its local repository, the neighbourhood lists that link and
 * opens it, a peer answering again stays one document, and closing the session ends its probe
 * thread.
 */
public class NeighbourRepositoryHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheAnsweringLinkAndOpensIt() throws Exception {
        File shared = tmp.newFolder("shared");
        Files.write(new File(shared, "hello.txt").toPath(), "hello".getBytes());
        Properties peer = new Properties();
        peer.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        peer.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, shared.getPath());
        DocumentLink link = new PropertiesLinkHandler(peer);

        // Binding port 0 lets the system pick a free UDP port. Closing the socket right away
        // leaves that number for the receiver and for the handler.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        // Set before the neighbourhood session is created, so the handler probes on the port the
        // receiver listens on.
        System.setProperty(NeighbourRepositoryHandler.PORT_KEY, String.valueOf(port));
        AtomicInteger probes = new AtomicInteger();
        MulticastReceiver answering = MessagingFactory.getInstance()
                .newMulticastReceiver(RepositoryProxy.LOOKUP_GROUP, port, (receiver, probe, from) -> {
                    probes.incrementAndGet();
                    return link;
                });
        answering.start();

        // a probe every 1.5 s (three reply delays) instead of every 15 s
        MulticastSenderImpl.MAX_DELAY_BETWEEN_REPLIES = 500;
        Properties hood = new Properties();
        hood.setProperty("com.ixnovia.repository.classname", NeighbourRepositoryHandler.class.getName());
        RepositoryHandler neighbourhood = new PropertiesLinkHandler(hood).createSession("neighbourhood", null);
        RepositoryDocument[] found = new RepositoryDocument[0];
        try {
            // a third probe answered: the replies to the first two have been listed
            for (int i = 0; i < 500 && probes.get() < 3; i++) {
                // At most 500 rounds of 20 ms, about 10 s. found keeps the listing of the last
                // round, taken after at least two probes were answered.
                Thread.sleep(20);
                found = neighbourhood.getRootFolder().getDocuments();
            }
        } finally {
            // The finally closes the session and stops the receiver even if listing throws. It
            // also puts the static reply delay back to 5000 so later tests see the usual value.
            neighbourhood.close();
            answering.stop();
            MulticastSenderImpl.MAX_DELAY_BETWEEN_REPLIES = 5000;
        }
        assertEquals(1, found.length);
        // The listed document resolves to the DocumentLink the receiver sent, so createSession
        // opens the shared folder with its hello.txt.
        RepositoryHandler opened = ((DocumentLink) found[0].resolveAsLink()).createSession(null, null);
        assertEquals("hello", RepositoryUtils.readString(opened.getDocument("/hello.txt")));
        boolean probing = true;
        // Up to 50 checks at 100 ms give the probe thread about 5 s to leave its run method after
        // close.
        for (int i = 0; i < 50 && probing; i++) {
            Thread.sleep(100);
            // Matches a run frame in any class whose name starts with the handler's name plus '$',
            // that is, its nested or anonymous classes.
            probing = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame -> "run".equals(frame.getMethodName())
                    && frame.getClassName().startsWith(NeighbourRepositoryHandler.class.getName() + "$"));
        }
        assertFalse("the probe thread outlives the closed neighbourhood", probing);
    }
}
