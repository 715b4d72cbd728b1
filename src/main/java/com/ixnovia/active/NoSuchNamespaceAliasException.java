package com.ixnovia.active;

/**
 * Thrown when a namespace alias is not found.
 */
public class NoSuchNamespaceAliasException extends RuntimeException {

  private final String nsAlias;
  public NoSuchNamespaceAliasException(String nsAlias) {
    // No space is placed after "alias", so the message joins the word and the alias.
    super("Namespace alias"+nsAlias+" not found.");
    this.nsAlias=nsAlias;
  }

  /**
   * Despite its name, this returns the alias that was not found.
   */
  public String getNamespace() {
    return nsAlias;
  }
}
