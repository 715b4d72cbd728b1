/*
 * Client-side repository administrator that answers user and role questions by calling a remote
 * RepositoryProxy bean, passing the current DocumentSessionMemento with every call. initialize
 * must run first: it looks up the proxy home through JNDI with the caller's credentials and
 * creates the proxy. Until then proxy is null, and any call that reaches it throws
 * NullPointerException. A successful login swaps in the memento the server returns, and later
 * calls carry that one. Each RemoteException is wrapped in ActiveSessionException, which is
 * unchecked because the forwarding methods declare no such exception. Admin flags are cached per
 * role, and the logged identity is kept only locally.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.Activity;
import com.ixnovia.active.NamespaceRegister;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NoSuchNamespaceAliasException;
import com.ixnovia.active.NoSuchNamespaceException;
import com.ixnovia.active.Registry;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.impl.PrivilegedModeSwitcher;
import com.ixnovia.security.Identity;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.StateMachineRegistryException;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class RepositoryAdministratorStub implements RepositoryAdministrator {

  /**
   * Supplies the JNDI environment and the starting memento; after the constructor it is read again
   * only by initialize.
   */
  final EJBRepositoryConfiguration config;
  /**
   * Null until initialize creates it; other classes in the package reach it through getProxy.
   */
  RepositoryProxy proxy;
  /**
   * Starts as the configuration's memento and is replaced by each successful login, so later
   * remote calls send the memento of the last successful login.
   */
  DocumentSessionMemento sessionMemento;
  /**
   * Maps a role name to a Boolean admin flag. Entries are only ever added, so once a role's flag
   * has been fetched, this stub does not ask the server for it again.
   */
  private Map isAdminRoleMap=new HashMap();
  /**
   * Set only through setLoggedIdentity; login does not touch it.
   */
  private Identity loggedIdentity;


  /**
   * Does no remote work; the proxy is made later by initialize.
   */
  public  RepositoryAdministratorStub(EJBRepositoryConfiguration config) {
    this.config=config;
    this.sessionMemento=config.getSessionMemento();
  }

  /**
   * Answers from the cache first, then for the three special roles without a server call, and only
   * after that asks the proxy.
   */
  public boolean isAdminRole(String role) throws NoSuchRoleException {
    if(isAdminRoleMap.containsKey(role))
      return ((Boolean)isAdminRoleMap.get(role)).booleanValue();
    // The special roles, which the role factory asks about before initialize has made the proxy,
    // are never administrator roles (as in RepositoryAdministratorImpl).
    if("All".equals(role)||"NoneButMe".equals(role)||"Default".equals(role))
      return false;
    try{
      // Example: the first call for a role named editor goes to the server and stores Boolean.TRUE
      // or Boolean.FALSE, and a second call returns from the map. A NoSuchRoleException from the
      // server passes through and nothing is cached.
      boolean isa=proxy.isAdminRole(sessionMemento,role);
      isAdminRoleMap.put(role,isa?Boolean.TRUE:Boolean.FALSE);
      return isa;
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }

  }

  /**
   * This and the following forwarding methods return whatever the server sends, with no caching,
   * so each call is a remote round trip.
   */
  public Set getAllRoles() {
    try{
      return proxy.getAllRoles(sessionMemento);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public Set getSupervisedRoles(String role) throws NoSuchRoleException {
    try{
      return proxy.getSupervisedRoles(sessionMemento,role);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  /**
   * Only the memento changes here; loggedIdentity stays as setLoggedIdentity left it.
   */
  public boolean login(String user) throws NoSuchUserException {
    try{
      // The proxy returns a new memento on login; a null result means the login failed and the
      // stored memento is kept.
      DocumentSessionMemento memento=proxy.login(sessionMemento,user);
      if(memento!=null)
        sessionMemento=memento;
      return memento!=null;
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  /**
   * A null pass throws NullPointerException before any remote call is made.
   */
  public boolean login(String user, String pass) throws NoSuchUserException {
    try{
      // As login(user): the server returns a new memento, or null when it refuses the password.
      DocumentSessionMemento memento=proxy.login(sessionMemento,user,pass.getBytes(StandardCharsets.UTF_8));
      if(memento!=null)
        sessionMemento=memento;
      return memento!=null;
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public Set getAllIdentities() {
    try{
      return proxy.getUsers(sessionMemento);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public NamespaceRegister getNamespaceRegister(String id) {
    return null;
  }

  public ActiveSession getSession() {
    return null;
  }

  /**
   * isIdentityEnabled relies on this check to tell known users from unknown ones.
   */
  public boolean identityExists(String user) {
    try{
      return proxy.userExists(sessionMemento,user);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public String getDefaultRole(String user) throws NoSuchUserException {
    try{
      return proxy.getDefaultRole(sessionMemento,user);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public Set getIdentityRoles(String user) throws NoSuchUserException {
    try{
      return proxy.getUserRoles(sessionMemento,user);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public void setPassword(String user, String pass) throws NoSuchUserException {
    //Impossible
  }

  public Properties getIdentityProperties(String user) throws NoSuchUserException {
    try{
      return proxy.getProperties(sessionMemento,user);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  public void setIdentityProperties(String user, Properties props) throws NoSuchUserException {
    try{
      proxy.setProperties(sessionMemento,user,props);
    }
    catch(RemoteException e){
      throw new ActiveSessionException(e);
    }
  }

  /**
   * Must be called before any method that reaches the proxy. Only NamingException, RemoteException
   * and CreateException are turned into SecuritySessionContainerAdministratorException; other
   * runtime failures pass through.
   */
  public void initialize(SecuritySession session, UserCredentials uc, PrivilegedModeSwitcher switcher) throws
    SecuritySessionContainerAdministratorException, SecuritySessionContainerAdministratorException {
    try{
      Hashtable envir=config.getEnvironment();
      // Hashtable rejects null values, so credentials with a null name or password throw
      // NullPointerException here, before any lookup.
      envir.put("java.naming.security.principal",uc.getName());
      envir.put("java.naming.security.credentials",uc.getPassword());
      InitialContext initialCtx=new InitialContext(envir);
      // The home is found under the fixed JNDI name RepositoryProxy.
      Object objref = initialCtx.lookup("RepositoryProxy");
      RepositoryProxyHome handlerHome =
         (RepositoryProxyHome) PortableRemoteObject.narrow(objref,RepositoryProxyHome.class);
       // Each call creates a fresh proxy bean and replaces any earlier one, while the cached admin
       // flags and the current memento are kept.
       proxy = handlerHome.create();
    }
    catch (NamingException e){
      throw new SecuritySessionContainerAdministratorException(e);
    }
    catch(RemoteException e){
      throw new SecuritySessionContainerAdministratorException(e);
    }
    catch(CreateException e){
      throw new SecuritySessionContainerAdministratorException(e);
    }

  }

  /**
   * Returns the current memento, which after a successful login is the server's login memento, not
   * the one taken from the configuration.
   */
  DocumentSessionMemento getRootMemento(){
    return sessionMemento;
  }

  /**
   * Null before initialize has run.
   */
  RepositoryProxy getProxy(){
    return proxy;
  }

  // TODO implement below methods for repository administrator

  public void registerModel (StateMachine model) throws StateMachineRegistryException {
    throw new UnsupportedOperationException("todo");
  }

  public void unregisterModel (String smmid) throws
      StateMachineRegistryException, NoSuchModelExeption {
    throw new UnsupportedOperationException("todo");
  }

  public StateMachine getModel (String smmid) throws
      StateMachineRegistryException, NoSuchModelExeption {
    throw new UnsupportedOperationException("todo");
  }

  public String[] getModels() throws StateMachineRegistryException {
    throw new UnsupportedOperationException("todo");
  }

  public void unregisterActivity(String id) throws NoSuchActivityException {
    throw new UnsupportedOperationException("todo");
  }

  public Activity getActivity (String id,
                        Active active) throws NoSuchActivityException {
    throw new UnsupportedOperationException("todo");
  }

  public Registry[] getActivityRegistries() {
    throw new UnsupportedOperationException("todo");
  }

  public boolean hasActivityRegistered(String id) {
    throw new UnsupportedOperationException("todo");
  }

  public boolean containsActivity(String id) {
    throw new UnsupportedOperationException("todo");
  }

  public Activity[] getRegisteredActivities() {
    throw new UnsupportedOperationException("todo");
  }

  public Registry getActivityRegistry(String id) throws
      NoSuchActivityException {
    throw new UnsupportedOperationException("todo");
  }

  public Registry[] getModelRegistries() {
    throw new UnsupportedOperationException("todo");
  }

  public Registry getModelRegistry(String registryId) throws
      NoSuchActivityException {
    throw new UnsupportedOperationException("todo");
  }

  public boolean hasModelRegistered(String id) {
    throw new UnsupportedOperationException("todo");
  }

  public void registerFormalActivity(String id, String name,
                                     String description) {
    throw new UnsupportedOperationException("todo");
  }

  public void setAdminRole(String role, boolean admin) {
    throw new UnsupportedOperationException("todo");
  }

  /**
   * The server's password login checks that the user and its default role are enabled, so here a
   * user the server knows counts as enabled.
   */
  public boolean isIdentityEnabled(String user) throws NoSuchUserException {
    // An unknown user is reported by exception rather than by false, so a known user always yields
    // true.
    if(!identityExists(user))
      throw new NoSuchUserException(user);
    return true;
  }

  public void setIdentityEnabled(String user, boolean enabled) {
    throw new UnsupportedOperationException("todo");
  }

  /**
   * As isIdentityEnabled: a role the server knows counts as enabled. isAdminRole throws
   * NoSuchRoleException for a role the server does not know.
   */
  public boolean isRoleEnabled(String role) throws NoSuchRoleException {
    // The returned flag is discarded, but the call still fills isAdminRoleMap. The special roles
    // All, NoneButMe and Default return without any server check, so they count as enabled.
    isAdminRole(role);
    return true;
  }

  public void setRoleEnabled(String role, boolean enabled) {
    throw new UnsupportedOperationException("todo");
  }

  public void removeRoleFromIdentity(String user, String role) throws
      NoSuchRoleException, NoSuchUserException {
    throw new UnsupportedOperationException("todo");
  }

  public void addRoleToIdentity(String user, String role) throws
      NoSuchRoleException, NoSuchUserException {
    throw new UnsupportedOperationException("todo");
  }

  public void setDefaultRole(String user, String role) {
    throw new UnsupportedOperationException("todo");
  }

  public void createIdentity(String user, String password, String defaultRole) {
    throw new UnsupportedOperationException("todo");
  }

  public void removeIdentity(String user) {
    throw new UnsupportedOperationException("todo");
  }

  public void createRole(String role, boolean adminRole) {
    throw new UnsupportedOperationException("todo");
  }

  public void removeRole(String role) {
    throw new UnsupportedOperationException("todo");
  }

  public void addSupervisedRole(String role, String srole) {
    // TODO : implement
  }

  public void removeSupervisedRole(String role, String srole) {
    // TODO : implement
  }

  public String getDefaultDefaultRole() {
    // TODO : implement
    return null;
  }

  public void setDefaultDefaultRole(String role) {
    // TODO : implement
  }

  public Object getIdentityAnnotation(String user, String namespace) throws
      NoSuchUserException {
    // TODO : implement
    return null;
  }

  public void setIdentityAnnotation(String user, String namespace,
                                    Object annotation) throws NoSuchUserException {
    // TODO : implement
  }

  public String[] getIdentityAnnotationNamespaces(String user) throws
      NoSuchUserException {
    // TODO : implement
    return new String[]{};
  }

  public Object getRoleAnnotation(String role, String namespace) throws
      NoSuchRoleException {
    // TODO : implement
    return null;
  }

  public void setRoleAnnotation(String role, String namespace, Object annotation) throws
      NoSuchRoleException {
    // TODO : implement
  }

  public String[] getRoleAnnotationNamespaces(String role) throws
      NoSuchRoleException {
    // TODO : implement
    return new String[]{};
  }

  public NamespaceRegister[] getNamespaceRegistries() {
    // TODO : implement
    return new NamespaceRegister[]{};
  }

  public NamespaceRegister getDefaultNamespaceRegister() {
    // TODO : implement
    return null;
  }

  public void unregisterNamespace(String ns) throws NoSuchNamespaceException {
    // TODO : implement
  }

  public String getAliasForNamespace(String ns) throws
      NoSuchNamespaceException {
    // TODO : implement
    return null;
  }

  public String getNamespaceForAlias(String alias) throws
      NoSuchNamespaceAliasException {
    // TODO : implement
    return null;
  }

  public String[] getNamespaces() {
    // TODO : implement
    return new String[]{};
  }

  public void logoutIdentity() {
    // Clears only the local identity; the memento from the last login is kept and still sent with
    // remote calls.
    loggedIdentity=null;
  }

  public Identity getLoggedIdentity() {
    // Null until setLoggedIdentity is called, and again after logoutIdentity.
    return loggedIdentity;
  }

  public void setLoggedIdentity(Identity ident) {
    loggedIdentity=ident;
  }

  public void setConcurrentMode(boolean flag){
    // TODO : implement
  }

  public boolean getConcurrentMode(){
    // TODO : implement
    return false;
  }

  public boolean isSecurityForced() {
    // TODO : implement
    return false;
  }

  public void setRoleProperty(String roleName, String namespace, String key,
                               String value) {
    // TODO : implement
  }

  public String getIdentityProperty(String identName, String namespace,
                                    String key) {
    // TODO : implement
    return null;
  }

  public void setIdentityProperty(String identName, String namespace, String key,
                               String value) {
    // TODO : implement
  }

  public String getRoleProperty(String roleName, String namespace,
                                    String key) {
    // TODO : implement
    return null;
  }

  public Reader getIdentityPropsReader(String user, String namespace) throws
      NoSuchUserException {
    // TODO : implement
    return null;
  }

  public Writer getIdentityPropsWriter(String user, String namespace) throws
      NoSuchUserException {
    // TODO : implement
    return null;
  }

  public Reader getRolePropsReader(String role, String namespace) throws
      NoSuchRoleException {
    // TODO : implement
    return null;
  }

  public Writer getRolePropsWriter(String role, String namespace) throws
      NoSuchRoleException {
    // TODO : implement
    return null;
  }

}
