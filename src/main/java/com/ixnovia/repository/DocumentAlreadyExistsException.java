/*
 * Unchecked exception for a path that already exists; keeps the path and puts it in the message.
 */
package com.ixnovia.repository;

public class DocumentAlreadyExistsException extends RuntimeException {
  private final String path;

  public DocumentAlreadyExistsException(String path) {
    super("Document " + path + " already exists.");
    this.path = path;
  }

  public String getPath() {
    return path;
  }

}
