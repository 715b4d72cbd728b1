/*
 * Subclass of NoSuchRegistrableException, so handlers for that base type also catch missing
 * activities. Each constructor forwards its arguments unchanged.
 */
package com.ixnovia.active;

/**
 * Activity was not found.
 */
public class NoSuchActivityException extends NoSuchRegistrableException {

  public NoSuchActivityException() {
    super();
  }

  public NoSuchActivityException(String message) {
    super(message);
  }

  public NoSuchActivityException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchActivityException(Throwable cause) {
    super(cause);
  }

}
