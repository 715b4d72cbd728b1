package com.ixnovia.metadata.objecteditor;

/**
 * 
 * Common exception type thrown on different occasions by object editor
 */
public class ObjectEditorException extends Exception {
    /**
     * Default constructor for this exception
     */
    public ObjectEditorException() { super(); }
    /**
     * Creates a Object editor exception with a message
     * @param message
     */
    public ObjectEditorException(String message) { super(message); }
    /**
     * Creates a Object editor exception with a message and originating exception
     * @param message
     * @param cause
     */
    public ObjectEditorException(String message, Throwable cause) { super(message, cause); }
    /**
     * Constructor of Object editor creates a exception with cause
     * @param cause
     */
    public ObjectEditorException(Throwable cause) { super(cause); }
}
