/*
 * Starts a PathPublisher, a JMSRepositoryMonitor subclass, through JNDI properties served by
 * ActiveMQ's initial context factory. A separate subscriber on the same embedded broker then
 * checks that a content change arrives as a text message carrying the document's path. After
 * onStop, the monitor's session must refuse to create messages, and a second start without the
 * topic key must fail with an IllegalStateException that names that key.
 */
package com.ixnovia.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.Test;

/**
 * A JMSRepositoryMonitor subclass started with its two JNDI keys publishes to its topic on
 * an embedded ActiveMQ broker (vm transport, no persistence), and onStop closes what onStart
 * opened.
 */
public class JMSRepositoryMonitorTest {

    /**
     * The vm transport starts the broker in this JVM on first use; the JNDI context and the
     * listening connection both use this URL, so they reach the same broker.
     */
    private static final String BROKER = "vm://monitor?broker.persistent=false&broker.useJmx=false";

    /** The caller's part: publishes the path of each modified document. */
    static class PathPublisher extends JMSRepositoryMonitor {
        public void afterContentModified(RepositoryDocument doc, Throwable t) {
            try {
                // publisher and session are inherited fields, used here after onStart has opened
                // them.
                publisher.publish(session.createTextMessage(doc.getPath()));
            } catch (Exception e) {
                // Any failure while publishing is rethrown as an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void monitorPublishesToItsTopic() throws Exception {
        Properties props = new Properties();
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, ActiveMQInitialContextFactory.class.getName());
        props.setProperty(Context.PROVIDER_URL, BROKER);
        // ActiveMQ's context factory binds the connection factory and the topic under these names,
        // and the monitor's two keys then refer to them by name.
        props.setProperty("connectionFactoryNames", "RepositoryConnectionFactory");
        props.setProperty("topic.RepositoryEvents", "repository.events");
        props.setProperty(JMSRepositoryMonitor.JMS_TOPIC_CONNECTION_FACTORY_KEY, "RepositoryConnectionFactory");
        props.setProperty(JMSRepositoryMonitor.JMS_TOPIC_KEY, "RepositoryEvents");

        TopicConnection listening = new ActiveMQConnectionFactory(BROKER).createTopicConnection();
        try {
            TopicSession listeningSession = listening.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = listeningSession.createTopic("repository.events");
            TopicSubscriber subscriber = listeningSession.createSubscriber(topic);
            // The subscriber exists and the connection is started before the monitor publishes,
            // because a non-durable topic subscriber only receives messages sent after it
            // subscribed.
            listening.start();

            PathPublisher monitor = new PathPublisher();
            monitor.onStart(props);
            monitor.afterContentModified(new MemoryRepositoryHandler().createDocument("/notes.txt"), null);
            // Waits up to ten seconds; a null here would make the test fail at getText.
            TextMessage received = (TextMessage) subscriber.receive(10000);
            assertEquals("/notes.txt", received.getText());

            monitor.onStop();
            try {
                // Using the session after onStop must throw a JMSException, which shows that
                // onStop closed it.
                monitor.session.createTextMessage("after stop");
                fail("the session is still open after onStop");
            } catch (JMSException expected) {
            }
        } finally {
            listening.close();
        }

        // a missing key is refused before any lookup
        props.remove(JMSRepositoryMonitor.JMS_TOPIC_KEY);
        try {
            new PathPublisher().onStart(props);
            fail("started without a topic");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(JMSRepositoryMonitor.JMS_TOPIC_KEY));
        }
    }
}
