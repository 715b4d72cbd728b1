/*
 * Matches a terminal's pattern at the buffer's current offset, returning the matched text as the
 * node's only kid and advancing the buffer past it.
 */
package com.ixnovia.repository.factories.url.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation for a Terminal
 *
 */
public class TerminalParser extends ParserHelper {

  private final Pattern pattern;

  public TerminalParser(Terminal terminal, Multiplicity.Kind multiplicity) {
    super(terminal, multiplicity);
    this.pattern = terminal.getPattern();
  }


  protected List parseInternal(Buffer buffer) {
    Matcher m = pattern.matcher(buffer);
    // lookingAt anchors the match at the current offset but does not require the rest to match, so
    // [a-z]+ on "ab/c" matches "ab".
    if (m.lookingAt()) {
      String match = m.group();

      List res = new ArrayList();
      res.add(match);

      // m.end() is relative to the current offset, so this advances exactly past the match, by 2
      // in that example.
      buffer.consume(m.end());
      
      return res;
    }
    else {
      return null;
    }
  }
}
