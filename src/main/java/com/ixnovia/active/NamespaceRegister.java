package com.ixnovia.active;

/**
 * NamespaceRegister is a Registry that allows aliasing of namespaces.
 */
public interface NamespaceRegister extends Registry {
  /**
   * Adds new namespace.
   * @param namespace Namespace to be added.
   * @param alias Alias for added namespace.
   */
  public void addNamespace(String namespace, String alias);

  /**
   * Removes namespace.
   * @param namespace Namespace to be removed.
   * @throws NoSuchNamespaceException if no such namespace is present.
   */
  public void removeNamespace(String namespace) throws NoSuchNamespaceException;

  /**
   * Returns namespace for specific alias.
   * @param alias Alias to be translated.
   * @throws NoSuchNamespaceAliasException if alias has no such access.
   * @return namespace for specific alias.
   */
  public String getNamespaceByAlias(String alias) throws NoSuchNamespaceAliasException;

  /**
   * Returns true if specified alias is present.
   * @param alias Alias to be checked.
   * @return true if specified alias is present.
   */
  public boolean hasNamespaceByAlias(String alias);

  /**
   * Returns alias for processed namespace.
   * @param namespace namespace to be processed
   * @return alias for processed namespace.
   * @throws NoSuchNamespaceException if namespace has not been specified.
   */
  public String getAlias(String namespace) throws NoSuchNamespaceException;

  /**
   * Returns true if specified namespace is present.
   * @param ns Namespace to be checked.
   * @return true if specified namespace is present.
   */
  public boolean hasNamespace(String ns);

  /**
   * Returns an array of all aliases.
   * @return an array of all aliases.
   */
  public String [] getAliases ();

  /**
   * Returns an array of all namespaces.
   * @return an array of all namespaces.
   */
  public String [] getNamespaces ();
}
