package com.ixnovia.model.condparser;

/**
 * Node of a state condition tree, built by the StateConditionParser (JJTree
 * machinery) and evaluated with interpret().
 */
public interface Node {

  /** Called after the node has been made the current node; children can now be added. */
  public void jjtOpen();

  /** Called after all the child nodes have been added. */
  public void jjtClose();

  /**
   * SimpleNode does not set a child's parent in jjtAddChild, so both calls are needed.
   */
  public void jjtSetParent(Node n);
  public Node jjtGetParent();

  /** Adds the node n as the i-th child. */
  public void jjtAddChild(Node n, int i);

  /** Returns the i-th child, numbered from zero, left to right. */
  public Node jjtGetChild(int i);

  /**
   * Children are numbered from 0 to this count minus one. In SimpleNode, gaps left by out-of-order
   * adds count too.
   */
  public int jjtGetNumChildren();

  /** Accept the visitor. **/
  public Object jjtAccept(StateConditionParserVisitor visitor, Object data);

  /**
   * Evaluates the node against the stamp on top of the parser's stack: pops
   * the stamp and pushes a Boolean.
   */
  public void interpret() throws InterpreterException;
}
