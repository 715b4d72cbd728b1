package com.ixnovia.active;

/**
 * This exception is thrown by an active trying to execute an operation on a service
 * that is not supported.
 */
public class NoSuchServiceException extends Exception {
  private final String sid;

  public NoSuchServiceException(String sid) {
    super("No such service " + sid);
    this.sid = sid;
  }

  public NoSuchServiceException(String sid, String msg) {
    // The extra text is appended in parentheses after the service id, e.g. "No such service s
    // (stopped)".
    super("No such service " + sid+" ("+msg+")" );
    this.sid = sid;
  }

  public String getSid() {
    return sid;
  }
    
}
