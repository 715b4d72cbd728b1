package com.ixnovia.mail;

/**
 * Thrown when a mail cannot be composed or sent.
 */
public class MailerException extends Exception {

    public MailerException(String message) {
        super(message);
    }

    /**
     * Wraps the javax.mail or file error so callers catch one checked type.
     */
    public MailerException(Throwable cause) {
        super(cause);
    }
}
