/*
 * Checked exception that wraps failures from JavaMapper calls, offering the usual message-only,
 * cause-only, and message-with-cause constructors.
 */
package com.ixnovia.marshalling.objects.impl;

public class JavaMapperException extends Exception {

    public JavaMapperException() {
    }

    public JavaMapperException(String message) {
        super(message);
    }

    public JavaMapperException(String message,Throwable cause) {
        super(message,cause);
    }

    public JavaMapperException(Throwable cause) {
        super(cause);
    }

}
