package com.ixnovia.repository.factories.url.parser;

/**
 * Helper class to create easily new GrammarElement, and implement it. Not all
 * GEs needs to be instances of this (only the ones which want to conform the
 * entire AST (which likely are the major part)
 *
 */
public abstract class GrammarElementHelper implements GrammarElement {
  /**
   * Not final: setNodePrototype can replace it after construction, and parsers read it on every
   * successful match.
   */
  protected ASTNode nodePrototype;

  public GrammarElementHelper(ASTNode nodePrototype) {
    this.nodePrototype = nodePrototype;
  }


  public ASTNode getNodePrototype() {
    return nodePrototype;
  }


  public void setNodePrototype(ASTNode nodePrototype) {
    this.nodePrototype = nodePrototype;
  }
}
