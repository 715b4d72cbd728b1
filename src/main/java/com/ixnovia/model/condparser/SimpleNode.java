package com.ixnovia.model.condparser;

/**
 * Base of the state condition nodes: keeps the parent, the children and the
 * parser, whose stack the nodes use while interpreting.
 */
public class SimpleNode implements Node {

  protected Node parent;
  protected Node[] children;
  /**
   * Index into jjtNodeName, which toString uses.
   */
  protected int id;
  /**
   * Null when built with only an id. Nodes that interpret through the parser's stack need the
   * two-argument constructor.
   */
  protected StateConditionParser parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(StateConditionParser p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  /**
   * The array grows to exactly i + 1 and keeps existing children. Adding child 2 to an empty node
   * gives length 3, with slots 0 and 1 null.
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
    return (children == null) ? 0 : children.length;
  }

  /** Accept the visitor. **/
  public Object jjtAccept(StateConditionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /** Interprets the children in order; the node classes give the real evaluation. */
  public void interpret() throws InterpreterException {
    // Children are evaluated left to right. Each pops the stamp and pushes a Boolean on the
    // parser's stack.
    int n = jjtGetNumChildren();
    for (int i = 0; i < n; i++) {
      jjtGetChild(i).interpret();
    }
  }

  public String toString() { return StateConditionParserTreeConstants.jjtNodeName[id]; }
}
