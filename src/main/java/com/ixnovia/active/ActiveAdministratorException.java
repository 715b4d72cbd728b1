/*
 * Unchecked exception for administrator failures, so callers are not forced to catch it. Each
 * constructor forwards its message and cause to RuntimeException.
 */
package com.ixnovia.active;

/**
 * Exception thrown by an active administrator.
 */
public class ActiveAdministratorException extends RuntimeException {

  public ActiveAdministratorException() {
    super();
  }

  public ActiveAdministratorException(String m) {
    super(m);
  }

  public ActiveAdministratorException(String m, Throwable t) {
    super(m, t);
  }

  public ActiveAdministratorException(Throwable t) {
    super(t);
  }
}
