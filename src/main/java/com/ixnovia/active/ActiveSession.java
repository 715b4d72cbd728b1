package com.ixnovia.active;

import java.util.Locale;

/**
 * Represents an active object instance. This object can be used to create/delete/etc
 * active objects because it contains such parameters as a default registry.
 * It also supports the concept of <code>current</code> active which is
 * the active container of this process.
 * @see com.ixnovia.active.Active
 */

public interface ActiveSession {

  /**
   * Returns an alias of this instance of ActiveSession.
   * @return an alias of this instance of ActiveSession.
   */
  public String getAlias();

  /**
   * Sets new alias for this instance of ActiveSession.
   * @param alias New alias for this instance of ActiveSession.
   */
  public void setAlias(String alias);

  /**
   * Returns a single administrator object.
   * @return a single administrator object.
   */
  public ActiveContainerAdministrator getContainerAdministrator();

  /**
   * Closes this instance.
   */
  public void close();

  /**
   * Returns an active object by it's ID.
   * @return active object by it's ID.
   * @param objectId ID of an object.
   */
  public Active getActive(Object objectId)
    throws NoSuchActiveException;

  /**
   * Creates new instance of an active.
   * @param config Configuration of a new active. The parameter that can be null
   * causes an administrator object to be created with default configuration.
   * @return new instance.
   * @throws ActiveSessionException if configuration is invalid or an exception has been
   * thrown by registered listener.
   */
  public Active create(ActiveConfiguration config)
        throws ActiveSessionException, NoSuchActivityException;

  /**
   * Removes an active.
   * @param obj active configuration to be removed.
   * @throws ActiveSessionException if no such active configuration.
   */
  public void remove(Active obj)
    throws ActiveSessionException;

  /**
   * Sets an active object to be currently active.
   * @param obj object to become active.
   * @throws ActiveSessionException as uncompliant configuration.
   */
  public void setCurrent(Active obj)
    throws ActiveSessionException;

  /**
   * Returns active object that is currently in control.
   * @return active object that is currently in control.
   */
  public Active getCurrent();

  /**
   * Provides an entry point to browse a session tree. Note that an active can be found on a remote
   * node and the browsing process will continue by invoking a browse method on this active.
   * This method should consider giving the client an adjustable partial view of the session.
   * The browser object must return a reference to active. If return value from active is a NULL
   * reference no browsing would be required. If the return value is an active, browse() method of
   * that active must be invoked and again View returned.
   * @param browser browser to navagate through the tree.
   * @param context context (initial data).
   */
  public void browse(Browser browser, Object context);

  /**
   * Returns an unique identifier of this session.
   * @return an unique identifier of this session.
   */
  public Object getUUID();


  /**
   * Returns an array of services that are or have been hosted by this instance.
   * @return an array of services that are or have been hosted by this instance.
   */
  public Service [] getServices();


  /**
   * Returns service by its ID.
   * @param id ID of the service.
   * @return service byt its id.
   * @throws NoSuchServiceException if no such service is found
   */
  public Service getServiceById(String id)
        throws NoSuchServiceException;


  /**
   * Returns true is this container knows object with the paramenter id.
   * @param id
   * @return true is this container knows object with the paramenter id.
   */
  public boolean hasServiceById(String id);

  /**
   * Returns service by its alias.
   * @param alias alias of the service.
   * @return service by its alias.
   */
  public Service getService(String alias);


  /**
   * Adds listener.
   * @param l listener.
   */
  public void addListener(ActiveSessionListener l);
  /**
   * Adds a listener at position n, so the order in which listeners are dispatched to can be
   * controlled; the plain addListener gives no position.
   */
  public void addListener(int n, ActiveSessionListener l);


  /**
   * Removes listener.
   * @param l listener.
   */
  public void removeListener(ActiveSessionListener l);


  /**
   * Returns a list of all listeners.
   * @return a list of all listeners.
   */
  public ActiveSessionListener [] getListeners();


  /**
   * Returns listener with parameter name.
   * @param name name of the listener.
   * @return listener with parameter name.
   */
  public ActiveSessionListener getListener(String name);


  /**
   * Returns an array of all listeners of given class.
   * @param clazz class of listeners to be included.
   * @return an array of all listeners of given class.
   */
  public ActiveSessionListener [] getListeners(Class clazz);


  /**
   * Returns an array of all enabled listeners (enabled attribute only).
   * @return an array of all enabled listeners (enabled attribute only).
   */
  public ActiveSessionListener [] getEnabledListeners();


  /**
   * Sets enabled attribute for the parameter listener.
   * @param listener listener to be enabled/disabled.
   * @param isEnabled if true, the listener will be enabled.
   */
  public void enableListener(ActiveSessionListener listener, boolean isEnabled);

  /**
   * Returns true if the specified listerer is enabled.
   * @param listener listener to be examined.
   * @return true if the specified listerer is enabled.
   */
  public boolean isEnabled(ActiveSessionListener listener);


  /**
   * Returns current locale of this session.
   * @return current locale of this session.
   */
  public Locale getLocale();


  /**
   * Sets new locale.
   * @param locale new locale.
   */
  public void setLocale(Locale locale);
}
