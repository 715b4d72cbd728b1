package com.ixnovia.repository;

/**
 * Tracks whether a class loaded from a repository folder is at its latest revision.
 */
public interface ClassVersionManager {
  /**
   * @param className The fully qualified name of the class.
   * @param loaderFolder The RepositoryFolder that contains the class.
   * @return True if the class is the most current revision.
   */
  boolean isUpToDate(String className, RepositoryFolder loaderFolder);

  /**
   * Make a class the most recent version.
   * @param className The fully qualified name of the class.
   * @param loaderFolder The RepositoryFolder that will contain the class.
   */
  void update(String className, RepositoryFolder loaderFolder);
}
