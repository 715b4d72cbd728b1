package com.ixnovia.active;

/**
 * Thrown when a namespace register is not found.
 */
public class NoSuchNamespaceRegisterException extends RuntimeException {

  private final String nsr;
  public NoSuchNamespaceRegisterException(String nsr) {
    super("Namespace register "+nsr+" not found.");
    // The id of the missing register is exposed through getId.
    this.nsr=nsr;
  }

  public String getId() {
    return nsr;
  }
}
