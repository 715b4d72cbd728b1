/*
 * Holds a serializable, marshallable reference to one repository document or folder reached
 * through an EJB repository proxy, and turns it back into a live session when asked. It is built
 * either from a live document, copying its path, memento, id, folder flag and the proxy's EJB
 * handle, or from the six values that marshallContent writes out. createSession builds a fresh
 * RepositoryHandlerStub from the stored configuration, logs in when credentials are given and
 * moves to the stored path. createSecuritySession, createMachineSession and connect all go through
 * it without credentials.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineSession;

import java.rmi.RemoteException;

import javax.ejb.Handle;

public class EJBLinkHandler extends AbstractMarshalledObject implements DocumentLink, java.io.Serializable{

  /**
   * The document's session memento: null when a NullObject was unmarshalled, otherwise it must
   * implement Marshalled or marshallContent throws ClassCastException.
   */
  private final Object memento;
  private final Object id;
  private final String path;
  private final boolean isFolder;

  private final EJBRepositoryConfiguration config;
  /**
   * The proxy is stored as an EJB handle so that marshallContent can write it out as a
   * serializable object.
   */
  private final Handle proxyHandle;

  public EJBLinkHandler(RepositoryDocument doc) throws RemoteException {
    // Takes the configuration from the document's own handler; both this and the next constructor
    // throw ClassCastException unless that handler is a RepositoryHandlerStub.
    this(doc, (EJBRepositoryConfiguration) ((RepositoryHandlerStub) doc.getRepositoryHandler()).getConfiguration());
  }

  public EJBLinkHandler(RepositoryDocument doc,EJBRepositoryConfiguration config) throws RemoteException{
    this.config=config;
    this.path=doc.getPath();
    memento=((RepositoryDocumentStub)doc).getMemento();
    proxyHandle=((RepositoryHandlerStub)doc.getRepositoryHandler()).getProxy().getHandle();
    // A folder is recognised only by its type; any other RepositoryDocument becomes a plain
    // document link.
    isFolder=(doc instanceof RepositoryFolder);
    id=doc.getId();
  }

  public boolean isFolderLink() {
    return isFolder;
  }

  public Object getId() {
    return id;
  }

  /**
   * Rebuilds a link from the values marshallContent writes, in the same order: path, memento,
   * proxy handle, configuration, folder flag and id.
   */
  public EJBLinkHandler(StringObject path,Object associatedObject,Handle proxyHandle,
                        EJBRepositoryConfiguration config,BooleanObject isFolder,Object id){
    this.path=path.getString();
    this.config=config;
    // A NullObject stands for a memento that was null when marshalled, so the null is restored.
    if(associatedObject instanceof NullObject)
      this.memento=null;
    else
      this.memento=associatedObject;
    this.proxyHandle=proxyHandle;
    this.isFolder=isFolder.getBoolean();
    this.id=id;
  }

  /**
   * Authentication is needed unless the stored credentials carry both a user name and a password;
   * a name with a null password still counts as needing it.
   */
  public boolean requiresAuthentication(){
    if(config.getCredentials().getName()!=null && config.getCredentials().getPassword()!=null)
      return false;
    else
      return true;
  }


  private RepositoryHandlerStub createHandler(String alias) throws NoSuchRoleException, NoSuchUserException,
                                                                  SecuritySessionContainerAdministratorException{

    // The alias is written into the shared configuration object before the handler reads it, so it
    // stays set on config for later handlers and for the next marshalling.
    config.setAlias(alias);
    return new RepositoryHandlerStub(config);
  }

  public String getPath(){
    return path;
  }

  public RepositoryHandler createSession(String alias, UserCredentials credentials) throws
    NoSuchRoleException, NoSuchUserException {
    RepositoryHandlerStub handler=null;
    try{
      // The administrator failure is rethrown unchecked because createSession declares only the
      // role and user exceptions.
      handler=createHandler(alias);
    }
    catch(SecuritySessionContainerAdministratorException e){
      throw new RuntimeException(e);
    }
    // With null credentials the handler comes back without a login, which is how
    // createSecuritySession uses it.
    if(credentials!=null)
      handler.login(credentials);
    handler.setCurrentDocument(getPath());
    return handler;
  }

  public org.w3c.dom.Element marshall(org.w3c.dom.Document doc, InstanceTable table) throws
    MarshallingException {
    return super.marshall(doc, table);
  }

  protected void marshallContent(org.w3c.dom.Element parent, InstanceTable table) throws
    MarshallingException {
    // Writes six children in a fixed order that matches the parameter order of the constructor
    // taking a StringObject.
    StringObject so = MarshallingUtils.newStringObject(path);
    parent.appendChild(so.marshall(parent.getOwnerDocument(), table));
    if(memento==null)
      parent.appendChild(MarshallingUtils.getNullObject().marshall(parent.getOwnerDocument(), table));
    else
      parent.appendChild(((Marshalled) memento).marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.newSerializableObject(proxyHandle).
                       marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.newSerializableObject(config).
                       marshall(parent.getOwnerDocument(), table));
    parent.appendChild(MarshallingUtils.getBooleanObject(isFolder).
                       marshall(parent.getOwnerDocument(), table));
    // The id is written as a Serializable object, so an id that is not Serializable throws
    // ClassCastException here.
    parent.appendChild(MarshallingUtils.newSerializableObject((java.io.Serializable) id).
                       marshall(parent.getOwnerDocument(), table));
  }

  public Class getObjectFactoryClass() {
    return Factory.class;
  }

  public static Class getFactoryClass() {
    return Factory.class;
  }

  /**
   * Creates the security session for the repository, using ejb.
   *
   * @param alias String
   * @return SecuritySession
   * @throws NoSuchActiveException
   * @see com.ixnovia.repository.DocumentLink#createSecuritySession(String)
   */
  public SecuritySession createSecuritySession(String alias) throws
    NoSuchActiveException {
    try {
      // No credentials are passed, so no login happens; the checked role and user exceptions are
      // rethrown unchecked.
      return createSession(alias, null);
    }
    catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
    catch (NoSuchUserException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * @param alias String
   * @return StateMachineSession
   * @throws NoSuchActiveException
   * @see com.ixnovia.repository.DocumentLink#createMachineSession(String)
   */
  public StateMachineSession createMachineSession(String alias) throws
    NoSuchActiveException {
    // Returns the same handler as createSecuritySession; the cast throws ClassCastException unless
    // that handler also implements StateMachineSession, and connect relies on the same for
    // ActiveSession.
    return (StateMachineSession)createSecuritySession(alias);
  }


  public ActiveSession connect(String alias) throws ActiveSessionException, NoSuchActiveException {
    return (ActiveSession)createSecuritySession(alias);
  }

  public RepositoryConfiguration getConfiguration() throws com.ixnovia.security.SecurityException {
    // Always refuses, so a link never hands its configuration or the credentials in it to callers.
    throw new com.ixnovia.security.SecurityException("Access denied");
  }

  public static class Factory extends AbstractMarshalledObject.Factory {
    public String getDefaultClass(){
      return EJBLinkHandler.class.getName();
    }

    public ObjectEditor newDefaultEditor(String className, Object object,
                                         Modifier objectModifier) throws
      ObjectEditorException {
      // TO DO: this method is abstract in AbstractMarshalledObject.Factory
      // but it is unclear if it is necessary
      throw new UnsupportedOperationException("unsupported");
    }
  }



}
