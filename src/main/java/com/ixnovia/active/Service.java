package com.ixnovia.active;

import com.ixnovia.model.Entity;

/**
 * A service is a special active application that typically has its own execution
 * path within an <code>Active</code> instance.
 * In other words it offers a "long running" activity that has been registered for
 * a newly added <code>ExecutableActivity</code> with a capability of starting and
 * stopping it in another path than the active data manipulation that sits in Active interface.
 * <code>Service</code> object is a special case of container and it means that it
 * can introduce, if the implementation allows it, any entity in any container. This is a holistic
 * aspect of a service object. This approach allows for a service to be a meta-object and
 * to introduce new functionality on different levels.
 *
 * @see ActiveSession
 */

public interface Service extends Entity {

  /**
   * getState returns only these three values; a stopped service reports NOT_STARTED.
   */
  public static final int NOT_STARTED = 0;
  public static final int RUNNING = 1;
  public static final int PAUSED = 2;

  /**
   * Starts this service.
   * @throws Exception if starting fails.
   */
  public void start() throws Exception;

  /**
   * Stops this service.
   * @throws Exception if stopping fails.
   */
  public void stop() throws Exception;

  /**
   * Pauses this service. This operation will only succeede if the service
   * is already running.
   * In any case that the pause operation is successful service will be paused and retain
   * it's state.
   * @throws Exception if the operation is not supported or the service cannot pause.
   */
  public void pause() throws Exception;

  /**
   * Resumes the paused service with its state. This operation will only succeede if the service
   * has previously been started.
   * @throws Exception if the operation is not supported or the service cannot resume.
   */
  public void resume() throws Exception;


  /**
   * Returns a stage where this service is running or has been runing since it was installed.
   * It can only be in one of the 3 stages (NOT_STARTED,RUNNING,PAUSED) which are represented by the
   * int values.
   * @return an int representing current state.
   */
  public int getState();


  /**
   * Returns array of activities supported by this service.
   * @return array of activities supported by this service.
   */
  public ExecutableActivity [] getActivities();

  /**
   * Returns configuration.
   * @return configuration.
   */
  public ServiceConfiguration getConfig();

  /**
   * Returns an alias of this service.
   * @return an alias of this service.
   */
  public String getAlias();
}
