/*
 * Wraps one regular expression, compiled once, as a grammar element whose parsers clone the given
 * prototype for each match.
 */
package com.ixnovia.repository.factories.url.parser;

import java.util.regex.Pattern;

/**
 * A terminal. Use it for all the REs.
 *
 */
public class Terminal extends GrammarElementHelper {

  private final Pattern pattern;
  
  public Terminal(String pattern, ASTNode nodePrototype) {
    super(nodePrototype);
    // An invalid pattern fails here, when the grammar is built.
    this.pattern = Pattern.compile(pattern);
  }


  public Pattern getPattern() {
    return pattern;
  }


  public Parser parser(Multiplicity.Kind multiplicity) {
    return new TerminalParser(this, multiplicity);
  }
}
