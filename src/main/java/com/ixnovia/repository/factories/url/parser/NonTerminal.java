package com.ixnovia.repository.factories.url.parser;

/**
 * Represents a non-terminal production, in the delimited language model. It is
 * composed of a set of regular expressions and non-terminal productions that
 * follow precisely these rules:
 * <ul>
 * <li> All the elements of a branch must be consumed in order
 * <li> A non-terminal can appear with several different multipliciies, as
 * imposed by the Multiplicity.Kind instance
 * <li> A non-terminal can have 0..* branches, and only one of them has to be
 * consumed successfully (in order given)
 * </ul>
 *
 */
public class NonTerminal extends GrammarElementHelper {

  /**
   * Shared with the caller's array, so branches filled in after construction are seen by parsers
   * created later.
   */
  private final Parser[][] branches;

  /**
   * Create a non-terminal. The branches will have to be filled with other GEs
   * instances, and the AST prototype will be defined as well.
   * @param referenceToThis Object to add indirection in the tree. Using
   *        {@link Reference} instances instead of directly REs or non-terminals
   *        can ease the work of creating complex grammars with recursions, like
   *        for instancea a non-terminal referring to itself at the end
   *        indefinitely (<code>t: A* | B | t</code>). Note that if this is not
   *        used, the grammar <b>must</b> be written in natural ordering, as
   *        expected by the {@link Parser} class. For the simplest non-terminal,
   *        use <code>null</code>.
   * @param branches Array (not necessarily filled at this moment) of branches
   *        that compose this non-terminal
   * @param nodePrototype not null
   */
  public NonTerminal(Reference referenceToThis, Parser[][] branches, ASTNode nodePrototype) {
    super(nodePrototype);
    this.branches = branches;

    // Binds the reference so other branches created earlier can recurse into this non-terminal;
    // setReferred throws if the reference is already bound.
    if (referenceToThis != null) referenceToThis.setReferred(this);
  }


  /**
   * @see #NonTerminal(Reference, Parser[][], ASTNode)
   */
  public NonTerminal(Parser[][] branches, ASTNode nodePrototype) {
    this(null, branches, nodePrototype);
  }


  public Parser parser(Multiplicity.Kind multiplicity) {
    return new NonTerminalParser(this, multiplicity);
  }


  public Parser[][] getBranches() {
    return branches;
  }
}
