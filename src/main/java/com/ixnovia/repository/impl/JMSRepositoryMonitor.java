/*
 * Connects to a JMS topic when the repository starts and releases the connection when it stops,
 * leaving every repository event hook as a no-op. onStart reads two JNDI names from the given
 * Properties, which also configure the InitialContext. It looks up the topic connection factory
 * and the topic, and opens a connection, a non-transacted auto-acknowledge session and a publisher
 * before starting the connection. These three resources are kept in protected fields for
 * subclasses to publish through, and onStop closes them.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryMonitor;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A jms powered monitor implementation. Sub classes create the message. This is the base class that creates all resources if parameters are supplied.
 * These parameters are JMS_TOPIC_CONNECTION_FACTORY_KEY and JMS_TOPIC_KEY. Any other required parameters might be put up.
 */
public abstract class JMSRepositoryMonitor implements RepositoryMonitor {


    /**
     * Property keys read by onStart; each value is a JNDI name looked up through the
     * InitialContext built from the same Properties.
     */
    public static final String JMS_TOPIC_CONNECTION_FACTORY_KEY = "com.ixnovia.repository.monitor.jms.conection_factory";
    public static final String JMS_TOPIC_KEY = "com.ixnovia.repository.monitor.jms.topic";

    protected TopicConnection connection;
    protected TopicSession session;
    protected TopicPublisher publisher;

    public void onStart(Properties props) {

        try {
            // The context is created before the keys are checked, so a bad naming setup is
            // reported ahead of a missing key.
            Context ctx = new InitialContext(props);

            String conFact = props.getProperty(JMS_TOPIC_CONNECTION_FACTORY_KEY);
            if (conFact == null)
                throw new IllegalArgumentException("'" + JMS_TOPIC_CONNECTION_FACTORY_KEY + "' " +
                        "key missing.");

            String topicName = props.getProperty(JMS_TOPIC_KEY);
            if (topicName == null)
                throw new IllegalArgumentException("'" + JMS_TOPIC_KEY + "' " +
                        "key missing.");

            // The JNDI entries must be a TopicConnectionFactory and a Topic; any other type makes
            // the cast throw ClassCastException, which these catch blocks do not handle.
            TopicConnectionFactory factory = (TopicConnectionFactory) ctx.lookup(conFact);
            Topic topic = (Topic) ctx.lookup(topicName);
            connection = factory.createTopicConnection();
            session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            publisher = session.createPublisher(topic);
            // If any step above throws, the fields assigned before it keep their values, and the
            // null checks in onStop close only those.
            connection.start();


        } catch (NamingException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getExplanation());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        } catch (JMSException e) {
            e.printStackTrace();
            // The vendor error code of the exception, not its message, becomes the
            // IllegalStateException text.
            throw new IllegalStateException(e.getErrorCode());
        }
    }

    public void onStop() {
        try {
            // Closes the publisher, then the session, then the connection, the reverse of the
            // order in which onStart created them.
            if (publisher != null)
                publisher.close();
            if (session != null)
                session.close();
            if (connection != null)
                connection.close();
        } catch (JMSException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Every before-hook returns true, so the monitor never vetoes an operation, and every
     * after-hook is empty; a subclass overrides only the events it publishes.
     */
    public boolean beforeNameSet(RepositoryDocument doc, String name) {
        return true;
    }

    public void afterNameSet(RepositoryDocument doc, Throwable t) {
    }

    public boolean beforeContentModified(RepositoryDocument doc, byte[] newContent) {
        return true;
    }

    public void afterContentModified(RepositoryDocument doc, Throwable t) {
    }

    public boolean beforeDocumentDeleted(RepositoryDocument doc) {
        return true;
    }

    public void afterDocumentDeleted(Throwable t) {
    }

    public boolean beforeDocumentCreated(RepositoryFolder parent, String name, boolean isFolder) {
        return true;
    }

    public void afterDocumentCreated(RepositoryDocument doc, Throwable t) {
    }

    public boolean beforeFormat(RepositoryHandler rep) {
        return true;
    }

    public void afterFormat(RepositoryHandler rep, Throwable t) {
    }

    public void afterInit(RepositoryHandler rep, Throwable t) {
    }

    public boolean beforeClose(RepositoryHandler rep) {
        return true;
    }

    public void afterClose(Throwable t) {
    }

    public void afterDocumentAddedToHierarchy(RepositoryFolder parent, RepositoryDocument doc, Throwable t) {
    }

    public void afterDocumentRemovedFromHierarchy(RepositoryFolder parent, String path, Throwable t) {
    }

    public void afterDocumentRenamedInHierarchy(RepositoryFolder parent, RepositoryDocument doc, Throwable t) {
    }

    public void afterDocumentTouchedInHierarchy(RepositoryFolder parent, RepositoryDocument doc, Throwable t) {
    }
}
