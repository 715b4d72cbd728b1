/*
 * Logs users in and out against a SecuritySubjectContainerAdministrator taken from the inherited
 * container administrator, and keeps the logged identity inside that administrator rather than in
 * a field. Each login overload checks that the user and role are enabled, calls beforeLogin, and
 * delegates the credential check to the administrator. On failure it calls afterFailedLogin and
 * throws; on success it logs out the previous identity, installs a new DefaultIdentity and calls
 * afterLogin. DefaultIdentity objects look up most of their data from the administrator by user
 * id, and callers who are not administrators get them wrapped in IdentityWrapper. Mementos record
 * user and role names, so setMemento can restore a logged identity, and they marshal as two string
 * objects.
 */
package com.ixnovia.security.impl;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.StateMachine;
import com.ixnovia.security.Identity;
import com.ixnovia.security.IdentityWrapper;
import com.ixnovia.security.Role;
import com.ixnovia.security.RoleFactory;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionException;
import com.ixnovia.security.SecuritySessionListener;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectContainerAdministrator;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.statemachine.StateMachineSessionListener;
import com.ixnovia.statemachine.impl.StateMachineSessionImpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class SecuritySessionImpl extends StateMachineSessionImpl implements SecuritySession {

  private static final Logger logger = Logger.getLogger(SecuritySessionImpl.class.getName());

  
  /**
   * Role lookups for DefaultIdentity and getRoleFactory; it is built over the same administrator
   * the session uses.
   */
  final RoleFactoryImpl factory;
  
  


  /**
   * Concurrency mode is set on the shared administrator after super has stored it, so it applies
   * to everything that administrator serves.
   */
  public SecuritySessionImpl(SecuritySubjectContainerAdministrator administrator, boolean multithreadedAccess) {
    super(administrator);
    factory = new RoleFactoryImpl(administrator);
    administrator.setConcurrentMode(multithreadedAccess);
  }

  /**
   * Passes a null user id; how null is handled is left to the administrator's checks.
   */
  public Identity login() throws NoSuchUserException {
    return login((String) null);
  }

  /**
   * The pre-checks run only when nobody is logged in or the current identity's role is not
   * administrator, and then an empty-password login must succeed. A logged-in administrator skips
   * them and can switch users without a password: switching to "bob" goes straight to beforeLogin,
   * then the administrator's one-argument login("bob"), logout, and an identity with bob's default
   * role.
   */
  public Identity login(String userID) throws NoSuchUserException {
    try {
      if (getIdentityInternal() == null || !getIdentityInternal().getRole().isAdministrator()) {
        SecuritySubjectContainerAdministrator ca = getSecurityAdministrator();
        if (!ca.isIdentityEnabled(userID)) {
          throw new com.ixnovia.security.SecurityException("Access by " + userID + " user denied");
        } else {
          String defaultRole = ca.getDefaultRole(userID);
          if (!ca.isRoleEnabled(defaultRole)) {
            throw new com.ixnovia.security.SecurityException("Access by " + defaultRole + " role denied");
          }
          if (!ca.login(userID, "")) {
            throw new com.ixnovia.security.SecurityException("One-argument login may proceed an administrator only.");
          }
        }
      }
      beforeLogin(userID, null, null);
      if (!getSecurityAdministrator().login(userID)) {
        afterFailedLogin(userID, null, null);
        throw new com.ixnovia.security.SecurityException("Access denied to user " + userID);
      }
      // Logout comes after the credential check, so a failed attempt leaves the previous identity
      // in place; it also runs the logout hooks for the outgoing identity.
      logout();
      Identity i = setIdentity(userID, null);
      afterLogin(userID, null, null);
      return i;
    } catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when nobody is logged in, which the login and memento paths test for.
   */
  protected Identity getIdentityInternal() {
    return getSecurityAdministrator().getLoggedIdentity();
  }

  /**
   * Needs a logged identity, because the current role is read without a null check. The returned
   * identity uses userID's default role and is wrapped unless the caller is an administrator.
   */
  public Identity getIdentity(String userID) throws NoSuchUserException {
    try {
      if (getIdentity().getRole().isAdministrator()) {
        return new DefaultIdentity(userID);
      } else {
        return new IdentityWrapper(new DefaultIdentity(userID));
      }
    } catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Unlike the one-argument form, these checks always run, even for an administrator. The
   * resulting identity gets the user's default role.
   */
  public Identity login(String userID, String password) throws NoSuchUserException {
    try {
      SecuritySubjectContainerAdministrator ca = getSecurityAdministrator();
      if (!ca.isIdentityEnabled(userID)) {
        throw new com.ixnovia.security.SecurityException("Access by " + userID + " user denied");
      } else {
        String defaultRole = ca.getDefaultRole(userID);
        if (!ca.isRoleEnabled(defaultRole)) {
          throw new com.ixnovia.security.SecurityException("Access by " + defaultRole + " role denied");
        }
      }
      beforeLogin(userID, password, null);
      if (!ca.login(userID, password)) {
        afterFailedLogin(userID, password, null);
        throw new com.ixnovia.security.SecurityException("Access denied");
      }
      logout();
      Identity i = setIdentity(userID, null);
      afterLogin(userID, password, null);
      return i;
    } catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * A null role means the user's default role. A named role must exist and be one of the user's
   * roles, or the DefaultIdentity constructor throws before setLoggedIdentity runs.
   */
  private Identity setIdentity(String userID, String role) throws NoSuchUserException, NoSuchRoleException {  
    DefaultIdentity i = role == null ? new DefaultIdentity(userID) : new DefaultIdentity(userID, role);
    getSecurityAdministrator().setLoggedIdentity(i);
    return i;
  }
  
  private void resetIdentity() {
    getSecurityAdministrator().logoutIdentity();
  }


  /**
   * The requested role, not the default one, must be enabled. Because logout runs before
   * setIdentity, a role the user cannot play leaves the session logged out and throws
   * SecurityException.
   */
  public Identity login(String userID, String password, String role) throws NoSuchUserException, NoSuchRoleException {
    SecuritySubjectContainerAdministrator ca = getSecurityAdministrator();
    if (!ca.isIdentityEnabled(userID)) {
      throw new com.ixnovia.security.SecurityException("Access by " + userID + " user denied");
    } else if (!ca.isRoleEnabled(role)) {
      throw new com.ixnovia.security.SecurityException("Access by " + role + " role denied");
    }
    beforeLogin(userID, password, role);
    if (!ca.login(userID, password)) {
      afterFailedLogin(userID, password, role);
      throw new com.ixnovia.security.SecurityException("Access denied");
    }
    logout();
    Identity i = setIdentity(userID, role);
    afterLogin(userID, password, role);
    return i;
  }

  /**
   * Picks the most specific overload from whichever fields are non-null. A role without a password
   * is ignored: name "ann", null password and role "x" lead to login("ann").
   */
  public Identity login(UserCredentials credentials) throws NoSuchUserException, NoSuchRoleException {
    if (credentials == null) {
      return login();
    }
    if (credentials.getName() != null && credentials.getPassword() != null && credentials.getRole() != null) {
      return login(credentials.getName(), credentials.getPassword(), credentials.getRole());
    } else if (credentials.getName() != null && credentials.getPassword() != null) {
      return login(credentials.getName(), credentials.getPassword());
    } else if (credentials.getName() != null) {
      return login(credentials.getName());
    } else {
      return login();
    }
  }


  /**
   * Extension points for subclasses; they are empty here and receive the password as given.
   */
  protected void beforeLogin(String userID, String userPassword, String role) {
  }

  protected void afterLogin(String userID, String userPassword, String role) {
  }

  protected void afterFailedLogin(String userID, String userPassword, String role) {
  }

  protected void beforeLogout() {
  }

  protected void afterLogout() {
  }

  /**
   * The hooks bracket the reset, so beforeLogout still sees the old identity and afterLogout sees
   * none.
   */
  public void logout() {
    beforeLogout();
    resetIdentity();
    afterLogout();
  }

  public Identity getIdentity() {
    return getIdentityInternal();
  }

  /**
   * Tests membership in the administrator's full identity set, while identityExists asks the
   * administrator directly.
   */
  public boolean hasIdentity(String id) {
    return getSecurityAdministrator().getAllIdentities().contains(id);
  }

  public RoleFactory getRoleFactory() {
    return factory;
  }

  /**
   * Needs a logged identity. Every entry is a new DefaultIdentity with that user's default role,
   * so a user whose default role cannot be found ends the call with IllegalStateException.
   */
  public Identity[] getIdentities() throws NoSuchUserException {
    try {
      boolean isAdmin = getIdentity().getRole().isAdministrator();
      Set allUsers = getSecurityAdministrator().getAllIdentities();
      String[] ids = (String[]) allUsers.toArray(new String[allUsers.size()]);
      Identity[] identities = new Identity[ids.length];
      for (int i = 0; i < ids.length; i++) {
        String id = ids[i];
        Identity ident = new DefaultIdentity(id);
        if (!isAdmin) {
          identities[i] = new IdentityWrapper(ident);
        } else {
          identities[i] = ident;
        }
      }
      return identities;
    } catch (NoSuchRoleException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean identityExists(String name) {
    return getSecurityAdministrator().identityExists(name);
  }


  /**
   * Records the role currently in use, not the default, so restoring brings back the role chosen
   * at login.
   */
  public Object createMemento() {
    if (getIdentityInternal() == null) {
      return DEFAULT_MEMENTO;
    } else {
      return new DefaultSessionMemento(getIdentityInternal().getName(), getIdentityInternal().getRole().getName());
    }
  }

  /**
   * Always logs out first, so a null memento leaves the session logged out. An empty user, as in
   * DEFAULT_MEMENTO, also ends logged out. Any other user is installed with the recorded role
   * without a password check, and that role must still be one of the user's roles.
   * SecurityException passes through unchanged; anything else, including a memento of the wrong
   * class, is wrapped unchecked.
   */
  public void setMemento(Object m) {
    try {
      logout();
      if (m == null) {
        return;
      }
      DefaultSessionMemento dbmem = (DefaultSessionMemento) m;
      String role = dbmem.getRole();
      String memID = dbmem.getUser();
      if ("".equals(memID)) {
        logout();
      } else {
        setIdentity(memID, role);
      }
    } catch (com.ixnovia.security.SecurityException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }







  /**
   * Shared memento for "nobody logged in": its empty user is what setMemento treats as logged out.
   */
  public static final DefaultSessionMemento DEFAULT_MEMENTO = new DefaultSessionMemento();

  /**
   * Immutable pair of user and role names, and marshallable through the nested Factory.
   */
  private static final class DefaultSessionMemento extends AbstractMarshalledObject implements Serializable {
    private String user, role;

    public DefaultSessionMemento() {
      user = "";
      role = "Default";
    }

    private DefaultSessionMemento(String uid, String role) {
      this.user = uid;
      this.role = role;
    }

    public String getUser() {
      return user;
    }

    public String getRole() {
      return role;
    }

    /**
     * User is written before role; Factory.newObject relies on this order and reads args[0] as
     * user and args[1] as role.
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
      parent.appendChild(MarshallingUtils.newStringObject(user).marshall(parent.getOwnerDocument(), table));
      parent.appendChild(MarshallingUtils.newStringObject(role).marshall(parent.getOwnerDocument(), table));
    }

    public Class getObjectFactoryClass() {
      return Factory.class;
    }

    public static class Factory extends AbstractObjectFactory {

      /**
       * Fewer than two arguments is rejected, and extra ones are ignored. Each argument is turned
       * into a string with toString, so a null argument raises NullPointerException.
       */
      public Object newObject(String className, Object[] args) throws MarshallingException {

        if (args.length < 2) {
          throw new MarshallingException("Bad marshalled form of " + SecuritySessionImpl.class.getName() + " instance.");
        }
        return new DefaultSessionMemento(args[0].toString(), args[1].toString());
      }

      public String getDefaultClass() {
        return DefaultSessionMemento.class.getName();
      }
    }


  }





  /**
   * Keeps only the user id and the role chosen when it was built. Roles, properties, annotations
   * and enabled state are read from or written to the administrator on each call, so changes made
   * elsewhere show up here. The cached role does not change when roles are later added or removed.
   */
  private class DefaultIdentity extends AnnotatedImpl implements Identity {

    boolean valid;
    String id;
    Role role;
    protected Identity wrapper;

    /**
     * Uses the administrator's default role; a role the factory returns as null becomes
     * IllegalStateException.
     */
    DefaultIdentity(String id) throws NoSuchUserException, NoSuchRoleException {
      this.id = id;
      this.valid = true;
      String roleName = getSecurityAdministrator().getDefaultRole(this.id);
      role = factory.getRole(roleName);
      if (role == null) {
        throw new IllegalStateException("Default role (id=" + roleName + ") does not exist.");
      }
    }

    /**
     * Rejects a role that is unknown or not assigned to this user, so a constructed identity
     * always plays one of its own roles.
     */
    DefaultIdentity(String id, String roleName) throws NoSuchUserException, NoSuchRoleException {
      this.id = id;
      this.valid = true;
      Role requestedRole = factory.getRole(roleName);
      if (requestedRole == null) {
        throw new com.ixnovia.security.SecurityException("The role '" + roleName + "' does not exist.");
      }
      if (hasRoleInternal(requestedRole)) {
        role = requestedRole;
      } else {
        throw new com.ixnovia.security.SecurityException("The user (id=" + id + ") cannot play '" + roleName + "' role.");
      }
    }

    private void checkValid() {
    }

    /**
     * Compares by role name against the administrator's current role set for this id.
     */
    private boolean hasRoleInternal(Role role) throws NoSuchUserException {
      return getSecurityAdministrator().getIdentityRoles(id).contains(role.getName());
    }


    public boolean hasRole(Role role) {
      checkValid();
      try {
        return hasRoleInternal(role);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * A role name the factory does not know yields false rather than an exception.
     */
    public boolean hasRole(String role) {
      try {
        return hasRole(factory.getRole(role));
      } catch (NoSuchRoleException e) {
        return false;
      }
    }

    /**
     * True if any role matches, so an empty array gives false.
     */
    public boolean hasRole(Role[] roles) {
      checkValid();
      for (int i = 0; i < roles.length; i++) {
        Role role = roles[i];
        if (hasRole(role)) return true;
      }
      return false;
    }


    public boolean hasRole(String[] roles) {
      for (int i = 0; i < roles.length; i++) {
        String rn = roles[i];
        if (hasRole(rn)) return true;
      }
      return false;
    }

    public Role[] getRoles() {
      checkValid();
      try {
        return getRolesInternal();
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Converts the administrator's role-name set into Role objects through the session's role
     * factory.
     */
    private Role[] getRolesInternal() throws NoSuchUserException {
      Set uroles = getSecurityAdministrator().getIdentityRoles(id);
      String[] ids = (String[]) uroles.toArray(new String[uroles.size()]);
      return getRoleFactory().getRoles(ids);
    }

    public Role getRole() {
      checkValid();
      return role;
    }


    /**
     * Changes only the administrator's record; getRole still returns the role fixed at
     * construction.
     */
    public void addRole(Role role) throws NoSuchRoleException {
      try {
        getSecurityAdministrator().addRoleToIdentity(this.id, role.getName());
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void addRole(String role) throws NoSuchRoleException {
      addRole(factory.getRole(role));
    }

    public void removeRole(Role role) throws NoSuchRoleException {
      checkValid();
      try {
        getSecurityAdministrator().removeRoleFromIdentity(this.id, role.getName());
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void removeRole(String roleName) throws NoSuchRoleException {
      removeRole(factory.getRole(roleName));
    }


    public void setDefaultRole(Role role) throws NoSuchRoleException {
      try {
        getSecurityAdministrator().setDefaultRole(this.id, role.getName());
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void setDefaultRole(String roleName) throws NoSuchRoleException {
      setDefaultRole(factory.getRole(roleName));
    }

    /**
     * Looked up afresh on each call, so it can differ from getRole after setDefaultRole or a login
     * with an explicit role.
     */
    public Role getDefaultRole() {
      try {
        String dr = getSecurityAdministrator().getDefaultRole(this.id);
        return factory.getRole(dr);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      } catch (NoSuchRoleException e) {
        throw new RuntimeException(e);
      }
    }


    public void setEnabled(boolean enabled) throws NoSuchUserException {
      getSecurityAdministrator().setIdentityEnabled(this.id, enabled);
    }


    public String getName() {
      checkValid();
      return this.id;
    }

    public void setPassword(String p) {
      checkValid();
      try {
        getSecurityAdministrator().setPassword(this.id, p);
      } catch (NoSuchUserException e) {
        throw new IllegalStateException(e.getMessage());
      }
    }


    public Properties getProperties() {
      return getPropertiesInternal();
    }

    private Properties getPropertiesInternal() {
      try {
        return getSecurityAdministrator().getIdentityProperties(this.id);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Fetches the whole property set, changes one key and writes the whole set back.
     */
    public void setProperty(String key, String value) {
      try {
        Properties props = getPropertiesInternal();
        props.setProperty(key, value);
        getSecurityAdministrator().setIdentityProperties(this.id, props);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public boolean isEnabled() {
      try {
        return getSecurityAdministrator().isIdentityEnabled(this.id);
      } catch (NoSuchUserException e) {
        throw new IllegalStateException(e.getMessage());
      }
    }

    public void setProperties(Properties properties) {
      try {
        getSecurityAdministrator().setIdentityProperties(this.id, properties);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public String getProperty(String namespace, String key) {
      try {
        return getSecurityAdministrator().getIdentityProperty(this.id, namespace, key);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void setProperty(String namespace, String key, String value) {
      try {
        getSecurityAdministrator().setIdentityProperty(this.id, namespace, key, value);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * A null namespace stands for the annotation kept without a namespace; the namespaced
     * overloads pass theirs through.
     */
    public Object getAnnotation() {
      try {
        return getSecurityAdministrator().getIdentityAnnotation(this.id, null);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void setAnnotation(Object annotation) {
      try {
        getSecurityAdministrator().setIdentityAnnotation(this.id, null, annotation);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public Object getAnnotation(String namespace) {
      try {
        return getSecurityAdministrator().getIdentityAnnotation(this.id, namespace);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public void setAnnotation(String namespace, Object annotation) {
      try {
        getSecurityAdministrator().setIdentityAnnotation(this.id, namespace, annotation);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }

    public String[] getNamespaces() {
      try {
        return getSecurityAdministrator().getIdentityAnnotationNamespaces(this.id);
      } catch (NoSuchUserException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The constructor hands a SecuritySubjectContainerAdministrator to super, so this cast matches
   * what was stored.
   */
  public SecuritySubjectContainerAdministrator getSecurityAdministrator() {
    return (SecuritySubjectContainerAdministrator) getContainerAdministrator();
  }

  /**
   * The cast selects the inherited state-machine overload, so security listeners share the same
   * list as other session listeners.
   */
  public void addListener(SecuritySessionListener l) {
    addListener((StateMachineSessionListener) l);
  }

  public void removeListener(SecuritySessionListener l) {
    removeListener((StateMachineSessionListener) l);
  }

  /**
   * Builds a configuration from the subject id and the model's id and creates it through the
   * inherited create; the result is cast to SecuritySubject.
   */
  public SecuritySubject createSubject(String subjectId, StateMachine model) throws SecuritySessionException, NoSuchActivityException {
    return (SecuritySubject) create(new SecuritySubjectConfigurationImpl(subjectId, model.getId()));
  }

  public SecuritySubject getSubject(Object runtimeId) throws NoSuchActiveException {
    return (SecuritySubject) getActive(runtimeId);
  }

  public String makeSecurityDirty() throws IOException {
    return null;
  }


}
