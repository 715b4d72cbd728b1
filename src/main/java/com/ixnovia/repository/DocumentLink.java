/*
 * Marshallable pointer to a repository document or folder by path, able to open a new repository
 * session positioned there under an optional alias and credentials, and to report its
 * configuration and whether login is required.
 */
package com.ixnovia.repository;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.security.SecuritySessionLink;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

public interface DocumentLink extends SecuritySessionLink, Marshalled {
  public String getPath();
  public RepositoryHandler createSession(String alias, UserCredentials credentials) throws NoSuchRoleException, NoSuchUserException;
  public boolean requiresAuthentication();
  public boolean isFolderLink();
  public RepositoryConfiguration getConfiguration() throws com.ixnovia.security.SecurityException;
}
