/*
 * Unchecked exception for a path with no document; keeps the path and puts it in the message.
 */
package com.ixnovia.repository;

public class DocumentDoesNotExistException extends RuntimeException {
  private final String path;

  public DocumentDoesNotExistException(String path) {
    super("Document " + path + " does not exist.");
    this.path = path;
  }

  public String getPath() {
    return path;
  }

}
