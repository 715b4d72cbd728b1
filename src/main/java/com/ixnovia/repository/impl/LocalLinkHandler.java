/*
 * Links to a document in the same repository by its path, id and folder flag. Opening the link
 * takes the current session from the context group, opens a new session through that session's
 * root-folder link, and moves the new session to the linked path. Security sessions, machine
 * sessions and connect all go through createSession with null credentials. The link is written as
 * path, folder flag and id, and Factory rebuilds it from arguments in that order.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineSession;

import java.io.Serializable;

import org.w3c.dom.Element;

public class LocalLinkHandler extends AbstractMarshalledObject implements DocumentLink, Serializable {

  private String path;
  private Object id;
  private boolean isFolder;

  /**
   * Default link: the root folder "/" with an empty id.
   */
  public LocalLinkHandler() {
    path = "/";
    id = "";
    isFolder = true;
  }

  public LocalLinkHandler(Object id, String path, boolean isFolder) {
    this.id = id;
    this.isFolder = isFolder;
    this.path = path;
  }

  public LocalLinkHandler(RepositoryDocument doc) {
    this.path = doc.getPath();
    this.isFolder = doc instanceof RepositoryFolder;
    this.id = doc.getId();
  }

  public LocalLinkHandler(DocumentLink link) {
    this.path = link.getPath();
    this.isFolder = link.isFolderLink();
    this.id = link.getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean requiresAuthentication() {
    // Always false, because sessions are opened through the current session.
    return false;
  }

  @Override
  public boolean isFolderLink() {
    return isFolder;
  }

  /**
   * Uses null credentials; user and role lookup failures are rethrown unchecked.
   */
  public SecuritySession createSecuritySession(String alias) throws NoSuchActiveException {
    try {
      return createSession(alias, null);
    } catch (NoSuchUserException e) {
      throw new RuntimeException(e);
    } catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public StateMachineSession createMachineSession(String alias) throws NoSuchActiveException {
    return createSecuritySession(alias);
  }

  @Override
  public ActiveSession connect(String alias) throws ActiveSessionException, NoSuchActiveException {
    return createSecuritySession(alias);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getId() {
    return id;
  }

  /**
   * Opens the document associated to this link handler in a new session
   * created through the root folder of the current session.
   *
   * @param alias if null, the current session alias followed by ":" and the
   * link path is used.
   * @param credentials credentials passed on to the new session.
   */
  @Override
  public RepositoryHandler createSession(String alias, UserCredentials credentials) throws NoSuchUserException, NoSuchRoleException {
    // Needs a current session in the controller's context group; the new session is derived from
    // it.
    RepositoryHandler session = RepositoryController.getInstance().getContextGroup().getCurrentSession();

    DocumentLink linkToCurrent = session.getRootFolder().createDocumentLink();
    if (alias == null) {
      // For alias "main" and path "/docs/a", the default alias becomes "main:/docs/a".
      alias = session.getAlias() + ":" + path;
    }
    RepositoryHandler handler = linkToCurrent.createSession(alias, credentials);
    // The new session starts at the root folder and is then moved to the linked document.
    handler.setCurrentDocument(path);
    return handler;
  }

  @Override
  protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
    // The order written here (path, folder flag, id) sets the indexes Factory reads back. The id
    // must be Serializable, or the cast throws ClassCastException.
    parent.appendChild(MarshallingUtils.newStringObject(this.path).marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.getBooleanObject(this.isFolder).marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.newSerializableObject((Serializable) this.id).marshall(parent.getOwnerDocument(), table));
  }

  @Override
  public Class getObjectFactoryClass() {
    return LocalLinkHandler.Factory.class;
  }

  @Override
  public RepositoryConfiguration getConfiguration() throws com.ixnovia.security.SecurityException {
    // Always null; a local link carries no configuration of its own.
    return null;
  }

  public static class Factory extends AbstractObjectFactory {

    public Object newObject(String className, Object[] args) throws MarshallingException {
      // args[0] is the path, args[1] the BooleanObject folder flag and args[2] the id, matching
      // the order in marshallContent.
      return new LocalLinkHandler(
          args[2],
          args[0].toString(),
          ((BooleanObject) args[1]).getBoolean().booleanValue());
    }

    public String getDefaultClass() {
      return LocalLinkHandler.class.getName();
    }
  }
}
