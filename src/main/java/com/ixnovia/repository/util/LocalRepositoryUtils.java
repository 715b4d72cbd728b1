/*
 * Opens a repository stored in a local directory. It describes the repository in properties,
 * naming the handler class and the directory's absolute path, and lets a properties-based link
 * create the session. The new session is registered with the controller as the current one before
 * it is returned. A role or user lookup failure is logged and gives null.
 */
package com.ixnovia.repository.util;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.io.File;
import java.util.Properties;

public class LocalRepositoryUtils {

  public static RepositoryHandler createHandler(File file) {
    try {
      final Properties projectProps = new Properties();
      projectProps.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
      projectProps.setProperty("com.ixnovia.repository.local.root", file.getAbsolutePath());
      DocumentLink projLinkHandler;

      projLinkHandler = new PropertiesLinkHandler(projectProps);
      final RepositoryHandler projectRepository = projLinkHandler.createSession(null, null);

      RepositoryController.addAndMakeCurrent(projectRepository);
      return projectRepository;

    } catch (NoSuchRoleException e) {
      Log.err(e);
    } catch (NoSuchUserException e) {
      Log.err(e);
    }
    return null;
  }

}
