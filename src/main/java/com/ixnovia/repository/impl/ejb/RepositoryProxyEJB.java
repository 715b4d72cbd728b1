/*
 * Exposes a document repository and its per-document security settings through a session bean, so
 * that remote clients can browse, read, write and administer documents by passing a
 * DocumentSessionMemento with each call. Every public operation opens a repository session in
 * beginSession, uses the shared handler field, and closes it again in endSession from a finally
 * block, so no session outlives a single call. Documents go back to the caller as mementos built
 * from document links rather than as live objects. Activities with versions are handed out as
 * stubs whose DistributableActivityHandler calls back into this bean through its EJB handle and
 * invokeMethodOfActivity.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.ActivityInvocationHandler;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.DistributableActivity;
import com.ixnovia.security.DistributableActivityException;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.util.Log;
import com.ixnovia.util.io.Streams;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Each public method takes the caller's memento as its first argument, and handler then works on
 * the document that memento points at. Methods that use getCurrentDocument therefore act on the
 * memento's document, not on a path.
 */
public class RepositoryProxyEJB implements SessionBean {

  /**
   * Fallback user name for the first login of a session that has no memento; the system property
   * com.ixnovia.repository.user overrides it.
   */
  public static final String DEFAULT_ADMIN_USER = "admin";
  /**
   * Fallback password that goes with the admin name; the system property
   * com.ixnovia.repository.password overrides it.
   */
  public static final String DEFAULT_ADMIN_PASSWORD = "123";
  /**
   * Set by the container through setSessionContext; it supplies the caller principal for new
   * sessions and the EJB handle given to remote streams and activity stubs.
   */
  private SessionContext ctx;
  /**
   * Repository session of the call in progress. beginSession replaces it at the start of every
   * call and endSession logs it out and closes it, so its value has meaning only between those two
   * calls.
   */
  private RepositoryHandler handler;
  /**
   * Start time in milliseconds of the current call's session, recorded by beginSession.
   */
  long ts;

  /**
   * Converts a live document into something a remote client can hold: a memento around the
   * document's link. Null passes through as null, so a missing parent or a missing lookup result
   * reaches the client as null rather than as an error.
   */
  protected DocumentSessionMemento wrapDocument(RepositoryDocument doc) {
    if (doc == null) return null;
    return new DocumentSessionMemento(doc.createDocumentLink());
  }

  /**
   * Reads the system property on every call, so a change to the property takes effect for the next
   * session without redeploying.
   */
  private String getAdminName() {
    String adminUser = System.getProperty("com.ixnovia.repository.user");
    if (adminUser == null) {
      adminUser = DEFAULT_ADMIN_USER;
    }
    return adminUser;
  }

  /**
   * Same lookup pattern as getAdminName, with the password property and its fallback.
   */
  private String getAdminPassword() {
    String adminPassword = System.getProperty("com.ixnovia.repository.password");
    if (adminPassword == null) {
      adminPassword = DEFAULT_ADMIN_PASSWORD;
    }
    return adminPassword;
  }

  /**
   * Chooses between two ways of opening a session. With no memento it takes the default handler
   * and logs in twice: first with the admin credentials, then by name only as the container's
   * caller principal, so later work runs as the caller. With a memento it opens a session from the
   * memento's link with null credentials. Role and user lookup failures are logged and rethrown as
   * EJBException, which the container treats as a system error.
   */
  private void beginSession(DocumentSessionMemento stubSessionMemento) {
    try {
      ts = System.currentTimeMillis();
      if (stubSessionMemento == null) {
        // no memento yet: log in as admin, then switch to the calling principal
        handler = AbstractRepositoryHandler.getDefaultHandler();
        handler.login(getAdminName(), getAdminPassword());
        // The one-argument login takes no password; it relies on the admin login just before it,
        // so the two lines must stay in this order.
        handler.login(ctx.getCallerPrincipal().getName());
      } else
        handler = stubSessionMemento.getLink().createSession(null, null);
    } catch (NoSuchRoleException e) {
      Log.err(e);
      throw new EJBException(e);
    } catch (NoSuchUserException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      System.out.println("");
    }
  }

  /**
   * Logout comes before close so the session's identity is released before its resources are.
   * Every public method calls this from finally, so it also runs when the operation threw.
   */
  private void endSession() {
    handler.logout();
    handler.close();
    Streams.printStack(3, 1, System.out);
  }

  public RepositoryProxyEJB() {
  }

  public void ejbCreate() {
  }

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  /**
   * The container calls this before any business method, so ctx is set by the time beginSession
   * reads the caller principal.
   */
  public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
    this.ctx = sessionContext;
  }

  /**
   * Returns a memento for the repository root; callers without a memento usually start here and
   * pass the result to later calls.
   */
  public DocumentSessionMemento getRootFolder(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      return wrapDocument(handler.getRootFolder());
    } finally {
      endSession();
    }
  }

  /**
   * Resolves path through the handler rather than the memento's document, then wraps each result
   * in order. An empty result gives an empty array, and a null entry stays null in the same
   * position.
   */
  public DocumentSessionMemento[] getDocuments(DocumentSessionMemento stubSessionMemento, String path) throws IOException {
    try {
    beginSession(stubSessionMemento);
    RepositoryDocument[] docs = handler.getDocuments(path);
    DocumentSessionMemento[] wrapped = new DocumentSessionMemento[docs.length];
    for (int i = 0; i < docs.length; i++) {
      RepositoryDocument doc = docs[i];
      wrapped[i] = wrapDocument(doc);
    }
    return wrapped;
    } finally {
      endSession();
    }
  }

  /**
   * Unlike the path-based getDocuments, this resolves path relative to the handler's current
   * folder and fails with EJBException when that document is not a folder.
   */
  public DocumentSessionMemento getDocument(DocumentSessionMemento stubSessionMemento, String path) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentFolder();
      if (!(doc instanceof RepositoryFolder))
        throw new EJBException("document with id=" + doc.getId() + "is not a folder");
      return wrapDocument(((RepositoryFolder) doc).getDocument(path));
    } finally {
      endSession();
    }
  }

  public DocumentSessionMemento getChild(DocumentSessionMemento memento, String childName) throws IOException {
    return null;
  }


  /**
   * The id is looked up across the whole repository session, not only under the memento's
   * document; a missing id surfaces as NoSuchActiveException.
   */
  public DocumentSessionMemento getDocumentById(DocumentSessionMemento stubSessionMemento, Object id) throws NoSuchActiveException, IOException {
    try {
      beginSession(stubSessionMemento);
      return wrapDocument(handler.getDocumentById(id));
    } finally {
      endSession();
    }
  }


  public String getName(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getName();
    } finally {
      endSession();
    }
  }

  /**
   * Returns a fresh memento built from the document's own resolveAsLink result instead of going
   * through wrapDocument, so a null link is not turned into a null memento here.
   */
  public DocumentSessionMemento resolveAsLink(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return new DocumentSessionMemento(doc.resolveAsLink());
    } finally {
      endSession();
    }
  }

  public void setName(DocumentSessionMemento stubSessionMemento, String name) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.setName(name);
    } finally {
      endSession();
    }
  }

  public String getBaseURL(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      return handler.getBaseURL();
    } finally {
      endSession();
    }
  }

  public void setBaseURL(DocumentSessionMemento stubSessionMemento, String url) {
    try {
      beginSession(stubSessionMemento);
      handler.setBaseURL(url);
    } finally {
      endSession();
    }
  }

  /**
   * Boxes the document size so it can travel as an object through the remote interface.
   */
  public Long getSize(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return new Long(doc.getSize());
    } finally {
      endSession();
    }
  }

  public String getPath(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getPath();
    } finally {
      endSession();
    }
  }

  /**
   * A document with no parent gives null, because wrapDocument passes null through.
   */
  public DocumentSessionMemento getParent(DocumentSessionMemento stubSessionMemento) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      RepositoryFolder parent = doc.getParentDocument();
      return wrapDocument(parent);
    } finally {
      endSession();
    }
  }

  public String getURL(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getURL();
    } finally {
      endSession();
    }
  }

  public String getContentType(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getContentType();
    } finally {
      endSession();
    }
  }

  /**
   * Reads the whole document into memory while the session is open, so the returned stream can be
   * read after endSession has closed the session. A large document is therefore held in full in
   * one byte array.
   */
  public RemoteInputStream getInputStream(DocumentSessionMemento stubSessionMemento) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      byte content[] = RepositoryUtils.readBytes(doc);
      return new RemoteInputStream(content);
    } finally {
      endSession();
    }
  }

  /**
   * The stream keeps this bean's EJB handle and the caller's memento instead of a repository
   * stream. flushStream takes such a stream and writes its buffered bytes to the memento's
   * document.
   */
  public RemoteOutputStream getOutputStream(DocumentSessionMemento stubSessionMemento) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return new RemoteOutputStream(ctx.getEJBObject().getHandle(), stubSessionMemento);
    } finally {
      endSession();
    }
  }

  /**
   * Same as the one-argument form, but records the append flag on the stream; flushStream later
   * passes that flag to the document when it opens the document's output stream.
   */
  public RemoteOutputStream getOutputStream(DocumentSessionMemento stubSessionMemento, boolean append) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      RemoteOutputStream os = new RemoteOutputStream(ctx.getEJBObject().getHandle(), stubSessionMemento);
      os.append = append;
      return os;
    } finally {
      endSession();
    }
  }

  public Date getModificationDate(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getModificationDate();
    } finally {
      endSession();
    }
  }

  /**
   * Lists the children of the memento's document. A non-folder makes it throw RemoteException,
   * which a caller sees differently from the EJBException raised by the other folder checks in
   * this class.
   */
  public DocumentSessionMemento[] getDocuments(DocumentSessionMemento stubSessionMemento) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      if (!(doc instanceof RepositoryFolder))
        throw new RemoteException("document with id=" + doc.getId() + "is not a folder");
      RepositoryDocument[] orig = ((RepositoryFolder) doc).getDocuments();
      DocumentSessionMemento[] wrapped = new DocumentSessionMemento[orig.length];
      for (int i = 0; i < orig.length; i++) {
        RepositoryDocument child = orig[i];
        wrapped[i] = wrapDocument(child);
      }
      return wrapped;
    } finally {
      endSession();
    }
  }

  /**
   * Deletes the children of the memento's folder; a non-folder raises EJBException before anything
   * is deleted.
   */
  public void deleteDocuments(DocumentSessionMemento stubSessionMemento) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      if (!(doc instanceof RepositoryFolder))
        throw new EJBException("document with id=" + doc.getId() + "is not a folder");
      ((RepositoryFolder) doc).deleteDocuments();
    } finally {
      endSession();
    }
  }

  /**
   * The handler's create result is cast to RepositoryDocument. NoSuchActivityException from the
   * handler is wrapped in an unchecked RuntimeException because this method declares no checked
   * exception.
   */
  public DocumentSessionMemento create(DocumentSessionMemento sessionMemento, RepositoryDocumentConfiguration config) {
    try {
      beginSession(sessionMemento);
      RepositoryDocument doc = (RepositoryDocument) handler.create(config);
      return wrapDocument(doc);
    } catch (NoSuchActivityException e) {
      throw new RuntimeException(e);
    } finally {
      endSession();
    }
  }

  /**
   * The current document is cast to RepositoryFolder without a check, so a memento that points at
   * a plain document ends in ClassCastException.
   */
  public DocumentSessionMemento createDocument(DocumentSessionMemento sessionMemento, String path) throws RemoteException, IOException {
    try {
      beginSession(sessionMemento);
      RepositoryFolder f = (RepositoryFolder) handler.getCurrentDocument();
      return wrapDocument(f.createDocument(path));
    } finally {
      endSession();
    }
  }

  /**
   * Same cast as createDocument, so it also needs a memento that points at a folder.
   */
  public DocumentSessionMemento createFolder(DocumentSessionMemento sessionMemento, String path) throws RemoteException, IOException {
    try {
      beginSession(sessionMemento);
      RepositoryFolder f = (RepositoryFolder) handler.getCurrentDocument();
      return wrapDocument(f.createFolder(path));
    } finally {
      endSession();
    }
  }

  /**
   * The memento names the folder and id names the document to remove. The id is resolved through
   * the handler, so a missing id throws NoSuchActiveException before the folder is changed.
   */
  public void deleteDocument(DocumentSessionMemento stubSessionMemento, Object id) throws NoSuchActiveException, IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument folder = handler.getCurrentDocument();
      if (!(folder instanceof RepositoryFolder))
        throw new EJBException("document with id=" + folder.getId() + "is not a folder");
      RepositoryDocument deleted = handler.getDocumentById(id);
      ((RepositoryFolder) folder).deleteDocument(deleted);
    } finally {
      endSession();
    }
  }

  /**
   * Copies everything the remote stream has buffered into the document in one write, using the
   * stream's append flag. Closing the document stream right after the write ends that write within
   * this call's session.
   */
  public void flushStream(DocumentSessionMemento stubSessionMemento, RemoteOutputStream os) throws IOException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      OutputStream doc_os = doc.getOutputStream(os.append);
      byte[] ba = os.toByteArray();
      doc_os.write(ba);
      doc_os.close();
    } finally {
      endSession();
    }

  }

  /**
   * The activity is looked up on the document first, so an unknown activityId fails with
   * NoSuchActivityException, and the security administrator then gets the activity's own id. A
   * role name with no role behind it is logged and turned into EJBException.
   */
  public void associateRole(DocumentSessionMemento stubSessionMemento, String roleName, String activityId, String conditionAlias) throws NoSuchStateCondition, NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Role role = handler.getRoleFactory().getRole(roleName);
      Activity act = doc.getActivity(activityId);
      doc.getSecurityAdministrator().associateRole(role, act.getId(), conditionAlias);
    } catch (NoSuchRoleException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      endSession();
    }
  }

  /**
   * Mirror of associateRole, with the same lookups and the same failure handling.
   */
  public void dissociateRole(DocumentSessionMemento stubSessionMemento, String roleName, String activityId, String conditionAlias) throws NoSuchStateCondition, NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Role role = handler.getRoleFactory().getRole(roleName);
      Activity act = doc.getActivity(activityId);
      doc.getSecurityAdministrator().dissociateRole(role, act.getId(), conditionAlias);
    } catch (NoSuchRoleException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      endSession();
    }
  }

  public Set getActivities(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getActivities();
    } finally {
      endSession();
    }
  }

  public Set getActivities(DocumentSessionMemento stubSessionMemento, Map versions) {
    return null;
  }

  /**
   * A null versionId returns the document's activity as it is. Any other value requires a
   * DistributableActivity and returns a stub for that version. The stub's handler holds this
   * bean's handle, the memento and actId, so calls on the stub come back through
   * invokeMethodOfActivity. Lookup and stub failures are logged and wrapped in EJBException.
   */
  public Activity getActivity(DocumentSessionMemento stubSessionMemento, String actId, String versionId) throws RemoteException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(actId);
      if (versionId == null) return act;
      if (!(act instanceof DistributableActivity))
        throw new RemoteException("Activity " + act + " is not an instance of " + DistributableActivity.class.getName());
      return ((DistributableActivity) act).createStub(new DistributableActivityHandler(stubSessionMemento, this, actId), versionId);
    } catch (NoSuchActivityException e) {
      Log.err(e);
      throw new EJBException(e);
    } catch (DistributableActivityException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      endSession();
    }
  }

  public String getOwnerRole(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getOwnerRole().getName();
    } finally {
      endSession();
    }
  }

   /**
    * Switches the session's identity to user through the security administrator, without a
    * password, and returns a memento for the current document.
    */
   public DocumentSessionMemento login(DocumentSessionMemento stubSessionMemento, String user) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      handler.getSecurityAdministrator().login(user);
      return wrapDocument(handler.getCurrentDocument());
    } finally {
      endSession();
    }
  }

  /**
   * The bytes are the password in UTF-8. The session's login checks that the user and its default
   * role are enabled and the password; a refusal returns null.
   */
  public DocumentSessionMemento login(DocumentSessionMemento stubSessionMemento, String user, byte[] hashedPassword) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      handler.login(user, new String(hashedPassword, StandardCharsets.UTF_8));
      return wrapDocument(handler.getCurrentDocument());
    } catch (com.ixnovia.security.SecurityException e) {
      return null;
    } finally {
      endSession();
    }
  }

  public void setPassword(DocumentSessionMemento stubSessionMemento, String user, byte[] hashedPassword) throws NoSuchUserException {
  }

  /**
   * Only documents that are also SecuritySubject instances support this check; any other document
   * gives UnsupportedOperationException. The document's activity guard then decides for the
   * activity that was passed in.
   */
  public boolean activityAllowed(DocumentSessionMemento stubSessionMemento, Activity activity) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      if (!(doc instanceof SecuritySubject)) throw new UnsupportedOperationException();
      return doc.getActivityGuard().allowed(activity);
    } finally {
      endSession();
    }
  }

  /**
   * The role is resolved by name before the owner role is set for conditionAlias. Both an unknown
   * condition and an unknown role are logged and wrapped in EJBException, so this method declares
   * no checked exception.
   */
  public void setOwnerRole(DocumentSessionMemento stubSessionMemento, String roleName, String conditionAlias) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Role role = handler.getRoleFactory().getRole(roleName);
      doc.getSecurityAdministrator().setOwnerRole(role, conditionAlias);
    } catch (NoSuchStateCondition noSuchStateCondition) {
      Log.err(noSuchStateCondition);
      throw new EJBException(noSuchStateCondition);
    } catch (NoSuchRoleException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      endSession();
    }
  }

  /**
   * Returns only the owner role's name, because Role objects are not returned across this
   * interface.
   */
  public String getOwnerRole(DocumentSessionMemento stubSessionMemento, String conditionAlias) throws NoSuchStateCondition {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getOwnerRole(conditionAlias).getName();
    } finally {
      endSession();
    }
  }

  public void setActivityGuard(DocumentSessionMemento stubSessionMemento, ActivityGuard ag) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().setActivityGuard(ag);
    } finally {
      endSession();
    }
  }

  /**
   * The strategy travels as an int and StateConditionStrategy.getStrategy turns it back into an
   * object; getStrategy in this class reverses the step with getId(). For example, the value that
   * getStrategy returns can be passed back here unchanged.
   */
  public void setStrategy(DocumentSessionMemento stubSessionMemento, String actId, int strategy, String conditionAlias) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(actId);
      doc.getSecurityAdministrator().setStrategy(act.getId(), StateConditionStrategy.getStrategy(strategy), conditionAlias);
    } catch (NoSuchActivityException e) {
      Log.err(e);
      throw new EJBException(e);
    } catch (NoSuchStateCondition noSuchStateCondition) {
      Log.err(noSuchStateCondition);
      throw new EJBException(noSuchStateCondition);
    } finally {
      endSession();
    }
  }

  /**
   * Returns the strategy's numeric id so it matches the int argument that setStrategy takes.
   */
  public int getStrategy(DocumentSessionMemento stubSessionMemento, String actId, String conditionAlias) throws NoSuchStateCondition {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(actId);
      return doc.getSecurityAdministrator().getStrategy(act.getId(), conditionAlias).getId();
    } catch (NoSuchActivityException e) {
      Log.err(e);
      throw new EJBException(e);
    } finally {
      endSession();
    }
  }

  public void addCondition(DocumentSessionMemento stubSessionMemento, PriorityCondition cond) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().addCondition(cond);
    } finally {
      endSession();
    }
  }


  public void removeCondition(DocumentSessionMemento stubSessionMemento, String conditionAlias) throws NoSuchStateCondition {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().removeCondition(conditionAlias);
    } finally {
      endSession();
    }
  }

  public void removeConditions(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().removeConditions();
    } finally {
      endSession();
    }
  }

  /**
   * Resets the document's state machine through its security administrator.
   */
  public void resetStateMachine(DocumentSessionMemento memento) {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().reset();
    } finally {
      endSession();
    }
  }

  public PriorityCondition getCondition(DocumentSessionMemento stubSessionMemento, String conditionAlias) throws NoSuchStateCondition {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getCondition(conditionAlias);
    } finally {
      endSession();
    }
  }

  public Set getConditions(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getConditions();
    } finally {
      endSession();
    }
  }

  /**
   * Turns the Role set into role names. The LinkedHashSet keeps the order in which the
   * administrator's set iterates, and an empty role set gives an empty name set.
   */
  public Set getRoles(DocumentSessionMemento stubSessionMemento, String activityId, String conditionAlias) throws NoSuchStateCondition, NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(activityId);
      Set roles = doc.getSecurityAdministrator().getRoles(act.getId(), conditionAlias);
      Set roleNames = new LinkedHashSet();
      for (Iterator iterator = roles.iterator(); iterator.hasNext();) {
        Role role = (Role) iterator.next();
        roleNames.add(role.getName());
      }
      return roleNames;
    } finally {
      endSession();
    }
  }

  /**
   * Resolves actId on the document before enabling or disabling it for conditionAlias, so an
   * unknown activity fails before any change is made.
   */
  public void enableActivity(DocumentSessionMemento stubSessionMemento, String actId, String conditionAlias, boolean enable) throws NoSuchStateCondition, NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(actId);
      doc.getSecurityAdministrator().enableActivity(act.getId(), conditionAlias, enable);
    } finally {
      endSession();
    }
  }

  public boolean isActivityEnabled(DocumentSessionMemento stubSessionMemento, String actId, String conditionAlias) throws NoSuchStateCondition, NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      Activity act = doc.getActivity(actId);
      return doc.getSecurityAdministrator().isActivityEnabled(act.getId(), conditionAlias);
    } finally {
      endSession();
    }

  }

  /**
   * Server side of a versioned activity call. argumentsAnnotations runs parallel to arguments.
   * Each non-null entry is wrapped back around its argument with AnnotatedObjectFactory, which
   * restores what DistributableActivityHandler.invoke split apart before sending. The document
   * must be Active and the activity distributable. Any Throwable, including those from the target
   * method, becomes a RemoteException that carries only its message.
   */
  public Object invokeMethodOfActivity(DocumentSessionMemento stubSessionMemento, String activityId, String methodName, Class[] argumentClasses, Object[] arguments, Object[] argumentsAnnotations) throws RemoteException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      if (!(doc instanceof Active))
        throw new RemoteException("The document " + doc.getPath() + " is not " + Active.class.getName() + " instance");
      Activity activity = doc.getActivity(activityId);
      if (!(activity instanceof DistributableActivity))
        throw new RemoteException("Activity " + activityId + " is not instance of " + DistributableActivity.class.getName());
      // The loop runs over the annotations array, so arguments must be at least that long; the
      // client-side handler builds both arrays with the same length.
      for (int i = 0; i < argumentsAnnotations.length; i++) {
        Object argumentsAnnotation = argumentsAnnotations[i];
        if (argumentsAnnotation != null) {
          arguments[i] = AnnotatedObjectFactory.annotate(arguments[i], argumentsAnnotation);
        }
      }
      return ((DistributableActivity) activity).getInvocationHandler().invoke(doc, methodName, argumentClasses, arguments);
    } catch (Throwable t) {
      Log.err(t.getMessage());
      throw new RemoteException(t.getMessage());
    } finally {
      endSession();
    }
  }

  /**
   * Returns the version metadata of a distributable activity. Any failure, including the type
   * checks just below, is logged and sent back as a RemoteException with only the message.
   */
  public Metadata[] getActivityVersions(DocumentSessionMemento stubSessionMemento, String activityId) throws RemoteException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      if (!(doc instanceof Active))
        throw new RemoteException("The document " + doc.getPath() + " is not " + Active.class.getName() + " instance");
      Activity activity = doc.getActivity(activityId);
      if (!(activity instanceof DistributableActivity))
        throw new RemoteException("Activity " + activityId + " is not instance of " + DistributableActivity.class.getName());
      return ((DistributableActivity) activity).getVersions();
    } catch (Exception e) {
      Log.err(e);
      throw new RemoteException(e.getMessage());
    } finally {
      endSession();
    }
  }

  public StateMachine getStateMachineModel(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getMachineModel();
    } finally {
      endSession();
    }
  }

  /**
   * Switches the document's state machine to the model named smmid. An unknown id surfaces as
   * NoSuchModelExeption.
   */
  public void setStateMachineModel(DocumentSessionMemento stubSessionMemento, String smmid) throws StateMachineException, NoSuchModelExeption {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().setMachineModel(smmid);
    } finally {
      endSession();
    }
  }

  public void addActivity(DocumentSessionMemento stubSessionMemento, String activityId) throws NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().addActivity(activityId);
    } finally {
      endSession();
    }
  }

  public void removeActivity(DocumentSessionMemento stubSessionMemento, String activityId) throws NoSuchActivityException {
    try {
      beginSession(stubSessionMemento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().removeActivity(activityId);
    } finally {
      endSession();
    }
  }

  /**
   * Queries the session's security administrator directly, not a document, so the memento only
   * serves to open the session.
   */
  public boolean isAdminRole(DocumentSessionMemento stubSessionMemento, String roleName) throws NoSuchRoleException {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().isAdminRole(roleName);
    } finally {
      endSession();
    }
  }

  public Set getAllRoles(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getAllRoles();
    } finally {
      endSession();
    }
  }

  public Set getSupervisedRoles(DocumentSessionMemento stubSessionMemento, String roleName) throws NoSuchRoleException {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getSupervisedRoles(roleName);
    } finally {
      endSession();
    }
  }

  /**
   * Returns every identity known to the security administrator, not only those tied to the
   * memento's document.
   */
  public Set getUsers(DocumentSessionMemento stubSessionMemento) {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getAllIdentities();
    } finally {
      endSession();
    }
  }

  public boolean userExists(DocumentSessionMemento stubSessionMemento, String user) {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().identityExists(user);
    } finally {
      endSession();
    }
  }

  public String getDefaultRole(DocumentSessionMemento stubSessionMemento, String user) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getDefaultRole(user);
    } finally {
      endSession();
    }
  }

  public Set getUserRoles(DocumentSessionMemento stubSessionMemento, String user) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getIdentityRoles(user);
    } finally {
      endSession();
    }
  }

  public Properties getProperties(DocumentSessionMemento stubSessionMemento, String user) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      return handler.getSecurityAdministrator().getIdentityProperties(user);
    } finally {
      endSession();
    }
  }

  /**
   * Replaces the user's properties through the session's security administrator; an unknown user
   * gives NoSuchUserException.
   */
  public void setProperties(DocumentSessionMemento stubSessionMemento, String user, Properties props) throws NoSuchUserException {
    try {
      beginSession(stubSessionMemento);
      handler.getSecurityAdministrator().setIdentityProperties(user, props);
    } finally {
      endSession();
    }
  }

  public Stamp getStamp(DocumentSessionMemento memento) {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getStamp();
    } finally {
      endSession();
    }
  }

  /**
   * Registers the listener with the document's security administrator.
   */
  public void addMachineListener(DocumentSessionMemento memento, StateMachineListener sml) {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().addMachineListener(sml);
    } finally {
      endSession();
    }
  }

  public void removeMachineListener(DocumentSessionMemento memento, StateMachineListener sml) {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      doc.getSecurityAdministrator().removeMachineListener(sml);
    } finally {
      endSession();
    }
  }

  /**
   * Unlike the three-argument getActivity, this asks the security administrator and returns its
   * activity directly, with no stub or version handling.
   */
  public Activity getActivity(DocumentSessionMemento memento, String activityId) throws NoSuchActivityException {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().getActivity(activityId);
    } finally {
      endSession();
    }
  }

  public boolean hasActivity(DocumentSessionMemento memento, String activityId) {
    try {
      beginSession(memento);
      RepositoryDocument doc = handler.getCurrentDocument();
      return doc.getSecurityAdministrator().hasActivity(activityId);
    } finally {
      endSession();
    }
  }

  /**
   * Returns the session-level UUID from the handler rather than a document property.
   */
  public Object getUUID(DocumentSessionMemento memento) throws RemoteException {
    try {
      beginSession(memento);
      return handler.getUUID();
    } finally {
      endSession();
    }
  }


  /**
   * Serializable invocation handler placed inside activity stubs; it forwards every call to
   * invokeMethodOfActivity on the bean identified by its handle. It keeps the EJB handle rather
   * than the bean itself, so it can be serialized and still reach the bean after deserialization.
   */
  public static class DistributableActivityHandler implements ActivityInvocationHandler, Serializable {
    private final Handle handle;
    private final String activityId;
    /**
     * Transient and filled lazily by getProxy, so it is null after deserialization and rebuilt
     * from the handle on first use.
     */
    private transient RepositoryProxy proxy;
    private final DocumentSessionMemento stubSessionMemento;

    /**
     * Must run while proxy's context can supply its EJB object, because the handle is taken
     * immediately; a RemoteException from that lookup leaves the handler unbuilt.
     */
    public DistributableActivityHandler(DocumentSessionMemento stubSessionMemento, RepositoryProxyEJB proxy, String activityId) throws RemoteException {
      this.handle = proxy.ctx.getEJBObject().getHandle();
      this.activityId = activityId;
      this.stubSessionMemento = stubSessionMemento;
    }

    /**
     * Resolves the handle at most once for each handler instance. A RemoteException is logged and
     * rethrown as IllegalStateException, which invoke lets through to the stub's caller.
     */
    private RepositoryProxy getProxy() {
      try {
        if (proxy == null)
          proxy = (RepositoryProxy) handle.getEJBObject();
        return proxy;
      } catch (RemoteException e) {
        Log.err(e);
        throw new IllegalStateException(e.getMessage());
      }
    }

    /**
     * Splits each Annotated argument into its plain object and its annotation. The plain object is
     * written back into arguments in place, and the annotation goes into the parallel array at the
     * same index, with null for plain arguments. The target is not sent; the server acts on the
     * memento's current document. For example, arguments [a, annotated b] are sent as [a, b] with
     * annotations [null, annotation of b].
     */
    public Object invoke(Active target, String methodName, Class[] argumentClasses, Object[] arguments) throws Throwable {
      Object[] annotations = new Object[arguments.length];
      for (int i = 0; i < arguments.length; i++) {
        Object argument = arguments[i];
        if (argument instanceof Annotated) {
          annotations[i] = ((Annotated) argument).getAnnotation();
          arguments[i] = ((Annotated) argument).getAnnotatedObject();
        }

      }
      return getProxy().invokeMethodOfActivity(this.stubSessionMemento, activityId, methodName, argumentClasses, arguments, annotations);
    }

  }
}
