/*
 * Checked exception that activity methods declare for general failures. Each constructor forwards
 * its message and cause to Exception.
 */
package com.ixnovia.active;

public class ExecutableActivityException extends Exception {

  public ExecutableActivityException() {
  }

  public ExecutableActivityException(String message) {
    super(message);
  }

  public ExecutableActivityException(String message, Throwable cause) {
    super(message, cause);
  }

  public ExecutableActivityException(Throwable cause) {
    super(cause);
  }

}
