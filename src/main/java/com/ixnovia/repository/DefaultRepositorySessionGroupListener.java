/*
 * Implements each group listener callback as a no-op, so a subclass overrides only the group
 * events it cares about, such as selection, session or document changes, and inherits silent
 * handling for the rest.
 */
package com.ixnovia.repository;

public class DefaultRepositorySessionGroupListener implements RepositorySessionGroupListener {

  public void selectionAddition(RepositorySessionGroup group, Selection sel) {
  }

  public void selectionRemoval(RepositorySessionGroup group, Selection sel) {
  }

  public void groupIsClosing(RepositorySessionGroup group) {
  }

  public void sessionAddition(RepositorySessionGroup group, RepositoryHandler session) {
  }

  public void sessionRenamed(RepositorySessionGroup group, RepositoryHandler session, String oldAlias) {
  }

  public void sessionRemoval(RepositorySessionGroup group, RepositoryHandler session) {
  }

  public void currentSessionChange(RepositorySessionGroup group) {
  }

  public void currentDocumentChange(RepositorySessionGroup group) {
  }

  public void currentFolderChange(RepositorySessionGroup group) {
  }

  public void documentAdded(RepositorySessionGroup group, RepositoryDocument doc) {
  }

  public void documentRemoved(RepositorySessionGroup group, RepositoryDocument doc) {
  }

  /**
   * Always reports not suspended; a subclass may override this.
   */
  public boolean isSuspended() {
    return false;
  }

}
