package com.ixnovia.active;

/**
 * This is a runtime exception thrown by a registry whenever
 * an operation accesses or modifies namespaces table.
 */
public class NoSuchNamespaceException extends RuntimeException {

  private final String ns;
  public NoSuchNamespaceException(String ns) {
    // The namespace string is kept for callers through getNamespace.
    super("Namespace "+ns+" not found.");
    this.ns=ns;
  }

  public String getNamespace() {
    return ns;
  }
}
