package com.ixnovia.active;

/**
 * Base exception for registrable items that were not found.
 */
public class NoSuchRegistrableException extends Exception {

  /**
   * Checked base for missing registered items; subclasses such as NoSuchActivityException narrow
   * it.
   */
  public NoSuchRegistrableException() {
    super();
  }

  public NoSuchRegistrableException(String message) {
    super(message);
  }

  public NoSuchRegistrableException(String message, Throwable cause) {
    super(message, cause);
  }

  public NoSuchRegistrableException(Throwable cause) {
    super(cause);
  }
}
