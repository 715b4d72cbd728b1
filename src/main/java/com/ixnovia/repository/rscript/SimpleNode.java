package com.ixnovia.repository.rscript;

import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;

import java.util.Stack;

/**
 * Base of the script nodes: keeps the parent, the children and the source
 * position that InterpreterException reports. By default a node interprets
 * its children in order.
 */
public class SimpleNode implements Node {

    protected Node parent;
    protected Node[] children;
    protected int id;
    protected JavaParser parser;

    /** Source position of the node, read by InterpreterException. */
    int beginLine, beginColumn, endLine, endColumn;

    /**
     * Without a parser, jjtOpen and jjtClose have no tokens to read positions from.
     */
    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(JavaParser p, int i) {
        this(i);
        parser = p;
    }

    /** The node starts at the next token. */
    public void jjtOpen() {
        Token t = parser.getToken(1);
        beginLine = t.beginLine;
        beginColumn = t.beginColumn;
    }

    /** The node ends at the last token consumed. */
    public void jjtClose() {
        Token t = parser.getToken(0);
        endLine = t.endLine;
        endColumn = t.endColumn;
    }

    public void jjtSetParent(Node n) { parent = n; }
    public Node jjtGetParent() { return parent; }

    /**
     * Grows the array to exactly i + 1: adding child 3 first leaves slots 0 to 2 null until
     * filled.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        // Counts slots, so gaps left by out-of-order adds are counted too.
        return (children == null) ? 0 : children.length;
    }

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * Interprets the children in order.
     */
    public void interpret() throws InterpreterException {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            jjtGetChild(i).interpret();
        }
    }

    /**
     * Interprets the ASTArguments child, if any, and returns the values it
     * pushed, in source order, with references resolved to their objects;
     * without such a child the array is empty.
     */
    Object[] processArguments() throws InterpreterException, RScriptException {
        Stack stack = Interpreter.getInterpreter().getStack();
        // Only a last child of type ASTArguments is taken as the arguments.
        if (jjtGetNumChildren() == 0 || !(jjtGetChild(jjtGetNumChildren() - 1) instanceof ASTArguments)) {
            return new Object[0];
        }
        int origSize = stack.size();
        jjtGetChild(jjtGetNumChildren() - 1).interpret();
        // Every value pushed by the arguments is one argument: three pushes make a three-element
        // array.
        Object[] args = new Object[stack.size() - origSize];
        // Popping fills from the end, so args[0] is the first argument written.
        for (int i = args.length - 1; i >= 0; i--) {
            args[i] = stack.pop();
            if (args[i] instanceof ObjectRef) {
                args[i] = ((ObjectRef) args[i]).getObject();
            }
        }
        return args;
    }

    /**
     * The id indexes jjtNodeName, so it must be a valid node id.
     */
    public String toString() { return JavaParserTreeConstants.jjtNodeName[id]; }
}
