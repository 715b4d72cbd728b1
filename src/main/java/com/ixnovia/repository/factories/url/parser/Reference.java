package com.ixnovia.repository.factories.url.parser;

/**
 * Used as a reference from within a branch to an outer referable element (always
 * in-order defined), for recursions. Create an instance of this first,
 * to be used by any of the grammar elements (for non-terminals like for
 * multiplicity), and create the referred and assign it.
 *
 */
public final class Reference implements GrammarElement {

  private NonTerminal referred;


  public ASTNode getNodePrototype() {
    // Throws NullPointerException until setReferred has bound a non-terminal.
    return referred.getNodePrototype();
  }


  public Parser parser(Multiplicity.Kind multiplicity) {
    return new ParserReference(multiplicity, this);
  }


  void setReferred(NonTerminal referred) {
    if (this.referred != null) {
      // A reference may be bound only once, so two non-terminals cannot claim it.
      throw new IllegalStateException("This reference is already initialized to "+this.referred);
    }
    this.referred = referred;
  }


  public NonTerminal getReferred() {
    return referred;
  }
}
