/*
 * Unchecked exception for a rejected document name; keeps the name and puts it in the message.
 */
package com.ixnovia.repository;

public class InvalidDocumentNameException extends RuntimeException {
  private final String name;

  public InvalidDocumentNameException(String name) {
    super("Invalid document name " + name);
    this.name = name;
  }

  public String getDocumentName() {
    return name;
  }
}
