package com.ixnovia.repository.factories.url.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for a NonTerminal
 *
 */
public class NonTerminalParser extends ParserHelper {

  private final Parser[][] branches;

  NonTerminalParser(NonTerminal ge, Multiplicity.Kind multiplicity) {
    super(ge, multiplicity);
    // Copies the array reference, not its contents, so later edits to the grammar's branches still
    // apply.
    branches = ge.getBranches();
  }


  /**
   * Tries each branch in order. For a branch, the buffer is saved and all its
   * parsers are run in sequence, collecting their nodes. The first branch whose
   * parsers all match keeps the consumed buffer and returns the collected
   * nodes; otherwise the buffer is rolled back and the next branch is tried.
   * Returns null if no branch matches.
   */
  protected List parseInternal(Buffer buffer) {
    // For each defined branch
    for (int i=0; i<branches.length; i++) {
      Parser[] branch = branches[i];
      List astKids = new ArrayList();

      // Each branch gets its own transaction so a partial match can be undone before trying the
      // next branch.
      buffer.save();
          
      // All parsers must be consumed
      for (int j=0; j<branch.length; j++) {
        Parser bp = branch[j];

        List geNodes = bp.parse(buffer);

        // If no nodes are returned, this branch does not match
        if (geNodes == null) {
          // Null marks the branch as failed; an empty list would mean a successful branch that
          // produced nothing.
          astKids = null;
          break;
        }
        
        astKids.addAll(geNodes);
      }

      // No need to continue checking stuff - we have a match!
      if (astKids != null) {
        // Commits the branch's consumption into the outer transaction before returning.
        buffer.use();
        return astKids;
      }

      // No matching: the source buffer must be "stepped back"
      buffer.rollback();
    }

    // Every branch rolled back, so the buffer offset is as it was on entry.
    return null;
  }
}
