/*
 * Adds to a repository configuration the JNDI environment and the starting document session
 * memento.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.repository.RepositoryConfiguration;

import java.util.Hashtable;

public interface EJBRepositoryConfiguration extends RepositoryConfiguration{
  public Hashtable getEnvironment();
  DocumentSessionMemento getSessionMemento();
}
