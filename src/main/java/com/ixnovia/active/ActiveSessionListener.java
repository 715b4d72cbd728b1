package com.ixnovia.active;

/**
 * Notifies listeneres about new events in the system.
 * @see ActiveSession
 */
public interface ActiveSessionListener {

  /**
   * Returns an array of activities supported by this object.
   * @return an array of activities supported by this object.
   */
  public ExecutableActivity [] getActivities();


  /**
   * Returns an name of this service.
   * @return an name of this service.
   */
  public String getAlias();
}
