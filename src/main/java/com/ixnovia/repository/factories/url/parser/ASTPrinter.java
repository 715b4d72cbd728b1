package com.ixnovia.repository.factories.url.parser;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * Prints an AST in a debug form
 *
 */
public class ASTPrinter {

  /**
   * As {@link #print(PrintWriter, ASTNode, char)} but converting the {@link PrintStream}
   * to a {@link PrintWriter}.
   */
  public static void print(PrintStream pr, ASTNode root, char mark) {
    // The PrintWriter wraps the stream without closing it; only a flush happens after printing.
    print(new PrintWriter(pr), root, mark);
  }


  /**
   * Print the given ASTNode, with the indentation char given. The prints will
   * be flushed at the end.
   */
  public static void print(PrintWriter pr, ASTNode root, char mark) {
    print(pr, root, mark, "");
    pr.flush();
  }

  
  /**
   * Each nesting level appends one more mark to the prefix, so a depth-2 node with mark '-' is
   * printed after "--".
   */
  private static void print(PrintWriter pr, ASTNode root, char mark, String line) {
    pr.print(line);
    pr.println(root);
    List kids = root.getKids();
    // Prototype-derived nodes have null kids and are printed as leaves.
    if (kids == null) return;
    String newLine = line + mark;
    for (int i=0; i<kids.size(); i++) {
      Object o = kids.get(i);
      if (o instanceof ASTNode) {
        print(pr, (ASTNode)o, mark, newLine);
      }
      else {
        pr.print(newLine);
        pr.println(o);
      }
    }
  }
}
