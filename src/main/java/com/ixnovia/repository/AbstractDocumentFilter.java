/*
 * Resolves a path to a document, through a given session or a temporary one opened from a link,
 * before the document-only check decides.
 */
package com.ixnovia.repository;

import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public abstract class AbstractDocumentFilter implements DocumentFilter {
  public boolean isAccepted(RepositoryHandler session, String docPath) throws IOException {
    RepositoryDocument doc = session.getDocument(docPath);
    // A path that resolves to no document is rejected.
    return doc != null && isAccepted(doc);
  }

  public boolean isAccepted(DocumentLink sessionLink, String docPath) throws NoSuchRoleException, NoSuchUserException, IOException {
    // The temporary session is closed even when the check throws.
    RepositoryHandler session = sessionLink.createSession(null, null);
    try {
      return isAccepted(session, docPath);
    } finally {
      session.close();
    }
  }
}
