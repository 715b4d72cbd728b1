package com.ixnovia.repository.factories.url.parser;

import java.util.List;

public abstract class ParserHelper implements Multiplicity.Runner, Parser {

  private final GrammarElement ge;

  private final Multiplicity.Kind multiplicity;


  ParserHelper(GrammarElement ge, Multiplicity.Kind multiplicity) {
    this.ge = ge;
    this.multiplicity = multiplicity;
  }


  public final List parse(Buffer buffer) {
    // The multiplicity decides how many times run is called on the same buffer; each call
    // continues where the previous one stopped.
    return multiplicity.runAsManyTimesAsPossible(this, buffer);
  }


  public Object run(Object data) {

    StringBuffer sb = new StringBuffer();

    Buffer buffer = (Buffer)data;

    // Captured before parsing so the matched text can be recovered as source[start, end).
    int startOffset = buffer.offset();

    List result = parseInternal(buffer);

    if (result != null) {
      // TODO Try to optimize this concatenation
      sb.append(buffer.original().subSequence(startOffset, buffer.offset()));

      // Each match produces a fresh node cloned from the element's current prototype, holding the
      // kids and the exact matched text.
      return ge.getNodePrototype().clone(ge, result, sb.toString());
    }

    return null;
  }


  public Multiplicity.Kind getMultiplicity() {
    return multiplicity;
  }


  public GrammarElement getGrammarElement() {
    return ge;
  }


  protected abstract List parseInternal(Buffer buffer);
  
  
  /**
   * Shortcut to parse the given GE and return its only tree.
   * @param ge not null
   * @param buffer not null Non-consumed buffer
   * @return result The resulting AST of the composition of the given GE
   * @throws SourceDoesNotMatchException If not matching at all
   * @throws BufferNotConsumedException If only partially mathing
   */
  public static ASTNode parseRoot(GrammarElement ge, Buffer buffer) throws SourceDoesNotMatchException, BufferNotConsumedException {
    // ONE guarantees a list of exactly one node on success, so get(0) below is the whole tree.
    List ast = ge.parser(Multiplicity.ONE).parse(buffer);
    if (ast == null) {
      throw new SourceDoesNotMatchException();
    }
    // Checked only after a match, so a partial match is reported as BufferNotConsumedException
    // instead of a mismatch.
    if (buffer.isEmpty() == false) {
      throw new BufferNotConsumedException();
    }

    return (ASTNode)ast.get(0);
  }
  
}
