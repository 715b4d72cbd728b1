package com.ixnovia.repository.factories.url.parser;

import java.util.List;

/**
 * Parser for an indirect {@link Reference}.
 *
 */
public class ParserReference implements Parser {

  private Parser referred;

  private final Multiplicity.Kind multiplicity;

  private final Reference reference;


  /**
   * Create a reference for a parser that will be take lazily when the first
   * invocation is performed.
   */
  public ParserReference(Multiplicity.Kind multiplicity, Reference reference) {
    this.multiplicity = multiplicity;
    this.reference = reference;
  }


  public Parser getReferred() {
    // Resolved on first use, since the reference may not be bound to its non-terminal when this
    // parser is built.
    if (referred == null) {
      referred = reference.getReferred().parser(multiplicity);
    }

    return referred;
  }


  public List parse(Buffer buffer) {
    return getReferred().parse(buffer);
  }


  public Multiplicity.Kind getMultiplicity() {
    return getReferred().getMultiplicity();
  }


  public GrammarElement getGrammarElement() {
    return getReferred().getGrammarElement();
  }
}
