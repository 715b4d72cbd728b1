package com.ixnovia.marshalling.messaging;

/**
 * Thrown when a message cannot be sent or received.
 */
public class MessagingException extends Exception {

    /**
     * This is not javax.mail.MessagingException, so imports must name this package.
     */
    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(Throwable cause) {
        super(cause);
    }
}
