package com.ixnovia.repository.factories.url.parser;

import java.util.List;

/**
 * Represents a node in the ASTree. The nodes can be cloned using a prototype
 * obtained from the grammar element that produced this node. By using this
 * prototype, the developer can extend the AST by adding new fields to the nodes.
 *
 */
public abstract class ASTNode {

  protected final GrammarElement grammarElement;

  /**
   * Elements are either String (text matched by a terminal) or ASTNode (a child tree); callers
   * must check the type before casting.
   */
  protected final List /* Either String or ASTNode */ kids;

  protected final String parsedSource;

  /**
   * Protected constructor used only by the prototype.
   */
  protected ASTNode() {
    // All fields stay null here, so prototype instances carry no tree and serve only as templates
    // for clone.
    grammarElement = null;
    kids = null;
    parsedSource = null;
  }


  /**
   * Create a new instance with all the useful information.
   */
  protected ASTNode(GrammarElement grammarElement, List ast_kids, String parsedSource) {
    this.grammarElement = grammarElement;
    this.kids = ast_kids;
    this.parsedSource = parsedSource;
  }


  /**
   * Get the grammar element that generated this node. Useful in GE processors.
   */
  public GrammarElement getGrammarElement() {
    return grammarElement;
  }


  /**
   * List of kids
   * @return A list possibly containing {@link String} and {@link ASTNode}
   *         instances, or null if it comes from a prototype
   */
  public List getKids() {
    return kids;
  }


  /**
   * As {@link #getKids()} but at the given index.
   * @param index 0-based
   */
  public ASTNode getKid(int index) {
    // Throws ClassCastException if the kid at index is a matched String rather than a node, and
    // fails on a prototype whose kids are null.
    return (ASTNode)kids.get(index);
  }


  /**
   * The parsed source. This can be null if it comes from a prototype.
   */
  public String getParsedSource() {
    return parsedSource;
  }


  /**
   * Creates a clone of this instance. The AST tree will not be deep cloned, but
   * the new tree node will have the given GrammarElement, new kids and new
   * source. The created instance can be of any class, but most of times it can
   * be the same (or subclass).
   */
  public abstract ASTNode clone(GrammarElement grammarElement, List kids, String parsedSource);
}
