package com.ixnovia.repository.rscript;

/**
 * Node of a script tree, built by the JavaParser (JJTree machinery) and run
 * with interpret().
 */
public interface Node {

    /** Called after the node has been made the current node; children can now be added. */
    public void jjtOpen();

    /** Called after all the child nodes have been added. */
    public void jjtClose();

    /**
     * The parent is kept as given; setting it does not add this node as a child.
     */
    public void jjtSetParent(Node n);
    public Node jjtGetParent();

    /** Adds the node n as the i-th child. */
    public void jjtAddChild(Node n, int i);

    /** Returns the i-th child, numbered from zero, left to right. */
    public Node jjtGetChild(int i);

    /**
     * Number of child slots; in SimpleNode, the highest index added plus one.
     */
    public int jjtGetNumChildren();

    /** Accept the visitor. **/
    public Object jjtAccept(JavaParserVisitor visitor, Object data);

    /**
     * Runs the node on the stack of the current interpreter; an expression
     * leaves its value on the stack.
     */
    public void interpret() throws InterpreterException;
}
