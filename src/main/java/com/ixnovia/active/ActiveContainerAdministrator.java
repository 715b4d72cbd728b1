package com.ixnovia.active;

/**
 * <code>ActiveContainerAdministrator</code> gives an access to a session.
 * An isntance of this class can be obtained only by objects assotiated with the current session.
*/
public interface ActiveContainerAdministrator {

  /**
   * Returns an array of registries supported by this session.
   * @return an array of registries supported by this session.
   */
  public Registry [] getActivityRegistries ();

  /**
   * Registers a new activity.
   * @param aid ID of the activity.
   * @param nsname Fully qualified name.
   * @param nsalias Alias.
   */
  public void registerFormalActivity(String aid, String nsname, String nsalias);
  /**
   * Returns fully qualified namespace registry by its alias.
   * @param nsAlias alias of the registry.
   * @return fully qualified namespace registry by alias.
   */
  public Registry getActivityRegistry(String nsAlias) throws NoSuchActivityException;

  /**
   * Unregisters an activity.
   * @param aid ID of the activity.
   * @throws NoSuchActivityException activity not found.
   */
  public void unregisterActivity(String aid) throws NoSuchActivityException;

  /**
   * Returns exactly one gustainteded instance of an activity.
   * @param aid ID of an activity.
   * @param owner active that may be the owner of an activity.
   * @return instance of an activity.
   * @throws NoSuchActivityException activiy not found.
   */
  public Activity getActivity(String aid, Active owner) throws NoSuchActivityException;

  /**
   * Returns true if the activity is registered.
   * @param aid ID of an activity.
   * @return true if registered, false otherwise.
   */
  public boolean hasActivityRegistered(String aid);

  /**
   * Returns an array of all registred activities.
   * @return an array of all registred activities.
   */
  public Activity [] getRegisteredActivities();


  /**
   * Returns an array of registers.
   * @return an array of registers.
   */
  public NamespaceRegister [] getNamespaceRegistries();


  /**
   * Looks up a register by its id; this exception is unchecked, so callers are not forced to
   * handle the missing case.
   */
  public NamespaceRegister getNamespaceRegister(String nsrid) throws NoSuchNamespaceRegisterException;


  /**
   * Returns the register used when no specific one is named.
   */
  public NamespaceRegister getDefaultNamespaceRegister();


  /**
   * Removes a namespace; an unknown one raises an unchecked NoSuchNamespaceException.
   */
  public void unregisterNamespace(String ns) throws NoSuchNamespaceException;


  /**
   * The session this container administrator belongs to.
   */
  public ActiveSession getSession();


  /**
   * Returns the alias of a namespace.
   * @param ns namespace.
   * @return alias of the namespace.
   * @throws NoSuchNamespaceException if the namespace is not found.
   */
  public String getAliasForNamespace (String ns) throws NoSuchNamespaceException;
  /**
   * Returns the namespace of an alias.
   * @param alias alias.
   * @return namespace of the alias.
   * @throws NoSuchNamespaceAliasException if the alias is not found.
   */
  public String getNamespaceForAlias (String alias) throws NoSuchNamespaceAliasException;

  /**
   * All namespaces known to this container.
   */
  public String [] getNamespaces ();
}
