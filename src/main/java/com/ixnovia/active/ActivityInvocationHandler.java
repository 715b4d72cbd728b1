package com.ixnovia.active;

/**
 * Dispatches method invocations to a method handler.
 */
public interface ActivityInvocationHandler {
  /**
   * Entry point for the invocation. Active is passed as this.
   */
  public Object invoke(Active obj, String method, Class[] argTypes, Object[] args)
    throws Throwable;
}
