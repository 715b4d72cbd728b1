/*
 * Records where a repository document lives (path, id, folder flag), together with the repository
 * configuration and a handler class name, so that new repository sessions can later be opened at
 * that spot. createSession clones the configuration, builds the handler reflectively through
 * createHandler, positions it on the stored path or the root, and optionally logs in. The
 * security, state machine and active session entry points all call it. marshallContent writes the
 * fields in the order the five-argument constructor takes them, and the nested Factory always
 * produces this class.
 */
package com.ixnovia.repository;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BeanMarshallerImpl;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.util.Log;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

public class DefaultLinkHandler extends AbstractMarshalledObject implements DocumentLink, Serializable {
  RepositoryConfiguration config;
  String path;
  /**
   * Fully qualified name of the handler class that createHandler loads; that class needs a public
   * constructor taking a RepositoryConfiguration.
   */
  String repClass;
  private boolean isFolder;
  private Object id;
  private boolean configAccessible;

  public DefaultLinkHandler() {
  }

  /**
   * act must be a RepositoryDocument whose session is a RepositoryHandler, or the casts fail. When
   * the configuration names no session class, the session's runtime class is used, so reopening
   * builds the same handler type.
   */
  public DefaultLinkHandler(Active act) {
    config = ((RepositoryHandler) act.getSession()).getConfiguration();
    path = ((RepositoryDocument) act).getPath();
    repClass = config.getSessionClassName();
    if (repClass == null) {
      repClass = act.getSession().getClass().getName();
    }
    isFolder = act instanceof RepositoryFolder;
    id = ((RepositoryDocument) act).getId();
    removeNotPropagatedPlugins();
  }

  public DefaultLinkHandler(String path, RepositoryConfiguration config, String repClass, boolean isFolder, Object id, boolean configAccessible) {
    this.path = path;
    this.config = config;
    this.repClass = repClass;
    this.isFolder = isFolder;
    this.id = id;
    this.configAccessible = configAccessible;
    removeNotPropagatedPlugins();
  }

  /**
   * Link to the root folder: path "/", folder flag set, id Integer 0, and configAccessible true.
   */
  public DefaultLinkHandler(RepositoryConfiguration config) {
    this.path = "/";
    this.config = config;
    this.repClass = config.getSessionClassName();
    this.isFolder = true;
    this.id = new Integer(0);
    configAccessible = true;
    removeNotPropagatedPlugins();
  }

  /**
   * Drops each listener and service configuration whose propagated-to-link flag is false, removing
   * entries through the iterator of each collection the configuration returns; config must already
   * be set.
   */
  private void removeNotPropagatedPlugins() {
    Collection confs = config.getListenerConfigurations();
    for (Iterator i = confs.iterator(); i.hasNext();) {
      ListenerConfiguration c = (ListenerConfiguration) i.next();
      if (!c.getPropagatedToLink()) {
        i.remove();
      }
    }
    confs = config.getServiceConfigurations();
    for (Iterator i = confs.iterator(); i.hasNext();) {
      ServiceConfiguration c = (ServiceConfiguration) i.next();
      if (!c.getPropagatedToLink()) {
        i.remove();
      }
    }
  }

  /**
   * Takes wrapped values in the order marshallContent writes them; unlike the other constructors
   * it does not prune plugin configurations and leaves configAccessible false.
   */
  public DefaultLinkHandler(StringObject path, RepositoryConfiguration config, StringObject repClass, BooleanObject isFolder, Object id) {
    this.path = path.getString();
    this.config = config;
    this.repClass = repClass.getString();
    this.isFolder = isFolder.getBoolean();
    this.id = id;
  }

  /**
   * Credentials with an empty user name mean no login is needed; otherwise login is required only
   * while no security memento is stored. Example: a null name and no memento gives true.
   */
  public boolean requiresAuthentication() {
    UserCredentials c = config.getCredentials();
    if (c != null && c.getName() != null && "".equals(c.getName())) {
      return false;
    }
    return config.getSecurityMemento() == null;
  }

  public boolean isFolderLink() {
    return isFolder;
  }

  public RepositoryConfiguration getConfiguration() throws com.ixnovia.security.SecurityException {
    return config;
  }

  /**
   * Sets a non-null alias on config before construction so the handler sees it. Class lookup and
   * access failures become RuntimeException; InvocationTargetException, raised when the
   * constructor itself fails, goes up to createSession to be unwrapped.
   */
  AbstractRepositoryHandler createHandler(String alias, RepositoryConfiguration config)
                                          throws NoSuchUserException, NoSuchRoleException, InvocationTargetException {
    try {
      Class handlerClass = Class.forName(repClass);
      Constructor constr = handlerClass.getConstructor(new Class[] {RepositoryConfiguration.class});
      if (alias != null) {
        config.setAlias(alias);
      }
      return (AbstractRepositoryHandler) constr.newInstance(new Object[] {config});
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public Object getId() {
    return id;
  }

  public String getPath() {
    return path;
  }

  public RepositoryHandler createSession(String alias, UserCredentials credentials) throws NoSuchRoleException, NoSuchUserException {
    try {
      // Alias and credentials are applied to the clone rather than to the link's stored
      // configuration.
      RepositoryConfiguration clonedConfig = (RepositoryConfiguration) config.clone();
      // A null alias falls back to the configuration's own alias.
      if (alias == null) {
        alias = clonedConfig.getAlias();
      }
      if (credentials != null) {
        clonedConfig.setCredentials(credentials);
      }
      RepositoryHandler handler = createHandler(alias, clonedConfig);
      RepositoryDocument current = handler.getDocument(path);
      // If the stored path no longer resolves, the session starts at the root folder instead of
      // failing.
      if (current == null) {
        Log.warn("Cannot find document " + path + ". Current document and folder is set to the root.");
        current = handler.getRootFolder();
        handler.setCurrentDocument(current);
      }
      // Login goes through the security session of the document the handler is positioned on.
      if (credentials != null) {
        current.getSecuritySession().login(credentials);
      }
      handler.setCurrentDocument(current);
      return handler;
    } catch (NoSuchUserException e) {
      throw e;
    } catch (NoSuchRoleException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof NoSuchUserException) {
        throw (NoSuchUserException)e.getCause(); 
      }
      if   ( e.getCause() instanceof NoSuchRoleException) {
        throw (NoSuchRoleException) e.getCause();
      }
      if (e.getCause() instanceof com.ixnovia.security.SecurityException)  {
        throw (com.ixnovia.security.SecurityException) e.getCause();
      }
      throw new RuntimeException(e); 
    } catch (Exception e) {
      Log.err(e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Writes five children in fixed order: path, configuration, handler class name, folder flag, id.
   * A configuration or id that is not Marshalled goes through a BeanMarshallerImpl;
   * configAccessible is not written.
   */
  @Override
  protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
    parent.appendChild(MarshallingUtils.newStringObject(path).marshall(parent.getOwnerDocument(), table));

    if (config instanceof Marshalled) {
      parent.appendChild(((Marshalled) config).marshall(parent.getOwnerDocument(), table));
    } else {
      parent.appendChild(new BeanMarshallerImpl(config).marshall(parent.getOwnerDocument(), table));
    }
    parent.appendChild(MarshallingUtils.newStringObject(repClass).marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.getBooleanObject(isFolder).marshall(parent.getOwnerDocument(), table));
    if (id instanceof Marshalled) {
      parent.appendChild(((Marshalled) id).marshall(parent.getOwnerDocument(), table));
    } else {
      parent.appendChild(new BeanMarshallerImpl(id).marshall(parent.getOwnerDocument(), table));
    }
  }

  /**
   * Opens a session without credentials and rethrows user or role failures as RuntimeException;
   * the next two methods do the same.
   */
  public SecuritySession createSecuritySession(String alias) throws NoSuchActiveException {
    try {
      return createSession(alias, null);
    }
    catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
    catch (NoSuchUserException e) {
      throw new RuntimeException(e);
    }
  }

  public StateMachineSession createMachineSession(String alias) throws NoSuchActiveException {
    try {
      return createSession(alias, null);
    }
    catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
    catch (NoSuchUserException e) {
      throw new RuntimeException(e);
    }
  }

  public ActiveSession connect(String name) throws ActiveSessionException, NoSuchActiveException {
    try {
      return createSession(name, null);
    }
    catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
    catch (NoSuchUserException e) {
      throw new RuntimeException(e);
    }
  }

  public Class getObjectFactoryClass() {
    return com.ixnovia.repository.DefaultLinkHandler.Factory.class;
  }

  public static Class getFactoryClass() {
    return com.ixnovia.repository.DefaultLinkHandler.Factory.class;
  }

  public static class Factory extends AbstractMarshalledObject.Factory {
    @Override
    public Object newObject(String className, Object[] args) throws MarshallingException {
      return super.newObject(DefaultLinkHandler.class.getName(), args);
    }

    public String getDefaultClass() {
      return DefaultLinkHandler.class.getName();
    }

    @Override
    public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
      throw new UnsupportedOperationException("unsupported");
    }
  }

}
