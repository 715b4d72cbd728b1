package com.ixnovia.repository.factories.url.parser;

import java.util.List;

/**
 * Implementations to use every time a production is needed. These instances
 * should be created once per GE, and used several if wanted (in a multithreaded
 * environment there should be one instance per thread
 *
 */
public interface Parser {

  /**
   * Parse the buffer starting from its current offset
   * @param buffer A running buffer representing the source that has not been
   *        consumed (whole or partially). When parsing succeeds, the buffer
   *        should not be rolled back
   * @return List of AST trees representing the matched source, or
   *         <code>null</code> if it does not match. All the source
   *         matched by the different trees <b>must</b> be consecutive
   *         (non-overlapping) parts of the source of the buffer, and represent
   *         a consecutive portion as well. 0..* trees can be returned, as
   *         defined by its own multiplicity (and its parent multiplicity...).
   */
  List parse(Buffer buffer);

  
  /**
   * @return not-null The multiplicity assigned to the grammar element that this
   *         parser belongs to
   */
  Multiplicity.Kind getMultiplicity();
  

  /**
   * @return not-null The grammar element that this parser belongs to
   */
  GrammarElement getGrammarElement();
}
