package com.ixnovia.repository.factories.url.parser;

/**
 * A portion of the grammar. Different "types" are possible: Terminal (for
 * regular expression matches), NonTerminal (for productions made of a set of
 * GEs in orted seq, with alternate branches) and Reference (for recursions).
 * Multiplicity, like 'zero or more' or 'one or more', is given when creating
 * the parser.
 *
 */
public interface GrammarElement {

  /**
   * @return not null This object will be used as a prototype for all the
   *         {@link ASTNode} created by this grammar element. Developers can
   *         create their own prototypes, to implement their classes (which must
   *         extend {@link ASTNode}) and extend the AST directly.
   */
  public ASTNode getNodePrototype();


  /**
   * Create a parser instance. Using a new instance for each (possible)
   * invocation will make it thread safe.
   * @param multiplicity The kind of multiplicity to apply (the default should
   *        be {@link Multiplicity#ONE} for outermost parsers.
   * @return not null Parser instance for this grammar element
   */
  public Parser parser(Multiplicity.Kind multiplicity);
}
