/*
 * Decides whether a document is accepted, given the document itself, a session plus a path, or a
 * link plus a path; the link form may also fail on user or role lookup.
 */
package com.ixnovia.repository;

import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public interface DocumentFilter {
  public boolean isAccepted(RepositoryDocument doc);
  public boolean isAccepted(RepositoryHandler session, String path) throws IOException;
  public boolean isAccepted(DocumentLink sessionLink, String path) throws NoSuchRoleException, NoSuchUserException, IOException;
}
