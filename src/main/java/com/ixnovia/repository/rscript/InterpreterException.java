/*
 * Checked exception for script failures; the constructors taking a source object append the node's
 * begin and end line and column when that object is a SimpleNode.
 */
package com.ixnovia.repository.rscript;

public class InterpreterException extends Exception {

	public InterpreterException() {
	}

    /**
     * For the message "Bad" and a node spanning 3:5 to 3:9, the text is "Bad Begin line:3, begin
     * column:5, end line:3, end column:9"; any other from leaves the message unchanged.
     */
    public InterpreterException(Object from, String message) {
        super(message + (from instanceof SimpleNode ? " Begin line:"
                +((SimpleNode)from).beginLine+", begin column:"+((SimpleNode)from).beginColumn+", end line:"
                +((SimpleNode)from).endLine+ ", end column:" + ((SimpleNode)from).endColumn : ""));
    }
    
    public InterpreterException(String message) {
        super(message);
    }

    public InterpreterException(Object from, String message, Throwable cause) {
        super(message + (from instanceof SimpleNode ? " Begin line:"
                +((SimpleNode)from).beginLine+", begin column:"+((SimpleNode)from).beginColumn+", end line:"
                +((SimpleNode)from).endLine+ ", end column:" + ((SimpleNode)from).endColumn : ""), cause);
    }

    public InterpreterException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Here the message is only the position, starting with a space, and it is empty when from is
     * not a SimpleNode.
     */
    public InterpreterException(Object from, Throwable cause) {
        super((from instanceof SimpleNode ? " Begin line:"
                +((SimpleNode)from).beginLine+", begin column:"+((SimpleNode)from).beginColumn+", end line:"
                +((SimpleNode)from).endLine+ ", end column:" + ((SimpleNode)from).endColumn : ""), cause);
    }
}
