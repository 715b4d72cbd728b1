/*
 * Administers users, roles and the activity, model and namespace registries of a repository
 * session. Most security operations forward to an AdminBridge, taken from the session's services
 * or created locally, and wrap the call so the system listener is suspended and privileged mode
 * entered before it, then left and resumed in a finally block. initialize must run first: it sets
 * the switcher, session, listener and bridge that most other methods use, and builds the
 * registries, which are held in insertion-ordered maps keyed by registry id. When security is not
 * forced, many queries skip the bridge and return permissive defaults. The logged identity is kept
 * either in one field or per thread, depending on the concurrent mode flag.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.Activity;
import com.ixnovia.active.NamespaceRegister;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NoSuchNamespaceAliasException;
import com.ixnovia.active.NoSuchNamespaceException;
import com.ixnovia.active.NoSuchNamespaceRegisterException;
import com.ixnovia.active.NoSuchRegistrableException;
import com.ixnovia.active.NoSuchServiceException;
import com.ixnovia.active.Registry;
import com.ixnovia.model.Entity;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.DefaultRole;
import com.ixnovia.security.Identity;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionContainerAdministratorException;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.StateMachineRegistryException;
import com.ixnovia.statemachine.impl.UMLModelRegistry;
import com.ixnovia.util.xmlbuilders.DirectorException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class RepositoryAdministratorImpl implements RepositoryAdministrator {
  /**
   * Logger instance.
   */
  private static final Logger logger =
      Logger.getLogger(RepositoryAdministratorImpl.class.getName());

  /**
   * Switches privileged mode on and off; null until initialize runs.
   */
  private PrivilegedModeSwitcher ps;
  /**
   * The SecuritySession passed to initialize, cast to RepositoryHandler; used for document lookups
   * and for the current identity in checkAccess.
   */
  RepositoryHandler session;
  /**
   * When false, the bridge is never initialized and many queries return permissive results without
   * asking it.
   */
  private final boolean forceSecurity;
  /**
   * Decides whether initialize builds the registries when security is not forced; with security
   * forced they are built regardless of this flag.
   */
  private final boolean initRegistries;

  /**
   * Each registry map is keyed by the registry's own id, and its insertion order fixes the order
   * in which the lookups below scan it.
   */
  private Map activityRegistries;
  private Map modelRegistries;
  private Map nsRegistries;

  /**
   * Registered at position 0 on the session in initialize, then suspended around each bridge call
   * and resumed afterwards.
   */
  private SystemListener systemListener;
  /**
   * Set by initRegistries and also stored in nsRegistries; it stays null if the registries are
   * never built.
   */
  public NamespaceRegister defaultNsRegister;
  /**
   * Selects between the per-thread identities in userMap and the single identity field.
   */
  private boolean multiUserMode;

  /**
   * Maps a Thread to its logged Identity in concurrent mode; synchronized so several threads can
   * update it at once.
   */
  private final Map userMap = Collections.synchronizedMap(new HashMap());
  private Identity identity;
  /**
   * Set in initialize; null before then.
   */
  private AdminBridge bridge;

  {
    // An instance initializer runs before either constructor body, so the maps exist before
    // initialize fills them.
    activityRegistries = new LinkedHashMap();
    modelRegistries = new LinkedHashMap();
    nsRegistries = new LinkedHashMap();
  }


  /**
   * With this constructor the registries are built in initialize even when security is not forced.
   */
  public RepositoryAdministratorImpl(boolean forceSecurity) {
    this.forceSecurity = forceSecurity;
    initRegistries = true;
  }

  public RepositoryAdministratorImpl(boolean forceSecurity, boolean aInitRegistries) {
    this.forceSecurity = forceSecurity;
    initRegistries = aInitRegistries;
  }

  /**
   * Lets the call proceed in privileged mode, or when the session identity has the given user name
   * or an administrator role; an anonymous session is refused outside privileged mode. Passing
   * null, as the role and identity-creation methods do, matches no name because equals(null) is
   * false, so only an administrator passes.
   */
  private void checkAccess(String user) {
    if (ps.isPrivilegedMode()) {
      //we are in privileged mode
      return;
    }

    Identity logged = session.getIdentity();
    //session is anonymous, or neither the given user nor an administrator
    if(logged==null||!logged.getName().equals(user)){
     if(logged==null||!logged.getRole().isAdministrator()){
      throw new com.ixnovia.security.SecurityException("Access denied");
     }
    }
  }


  public void initialize(SecuritySession session, UserCredentials uc,
      PrivilegedModeSwitcher switcher)
      throws SecuritySessionContainerAdministratorException {
    // Prefers a bridge registered as a session service under its interface name and falls back to
    // a local AdminBridgeImpl.
    try {
      bridge = (AdminBridge) session.getServiceById(AdminBridge.class.getName());
    } catch (NoSuchServiceException nsse) {
      bridge = new AdminBridgeImpl();
    }

    ps = switcher;
    this.session =(RepositoryHandler) session;
    systemListener=new SystemListener((RepositoryHandler)session,switcher,forceSecurity);
    // The listener is added at position 0 and suspended before privileged setup; the finally block
    // leaves privileged mode and resumes it even when setup throws.
    this.session.addListener(0, systemListener);
    systemListener.suspend();

    ps.enter();
    try {

      // Without forced security the bridge is not initialized and the registries are built only
      // when requested, so defaultNsRegister can remain null.
      if(!forceSecurity){
        if(initRegistries)
          initRegistries();
        return;
      }

      // The bridge is initialized before the registries, and with forced security the registries
      // are built whatever initRegistries says.
      bridge.initialize((RepositoryHandler)session, uc);
      initRegistries();
    } catch (IOException e) {
      // Both setup failures are rethrown wrapped in the administrator exception.
      throw new SecuritySessionContainerAdministratorException(e);
    } catch (DirectorException e) {
      throw new SecuritySessionContainerAdministratorException(e);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  /**
   * Adds the security namespace under the alias security only when the default register lacks it;
   * callers must have set defaultNsRegister first.
   */
  private void checkSystemNamespaces(){
    if(!defaultNsRegister.hasNamespace("com.ixnovia.repository.security")){
      defaultNsRegister.addNamespace("com.ixnovia.repository.security","security");
    }
  }

  public boolean isIdentityEnabled(String id) throws NoSuchUserException {
    // Without forced security every identity counts as enabled and the bridge is not consulted.
    if(!forceSecurity)return true;
    // Suspend comes before entering privileged mode and leave before resume, so the finally block
    // undoes the setup in reverse order; the other bridge wrappers follow the same pattern.
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.isIdentityEnabled(id);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setIdentityEnabled(String user, boolean enabled) throws NoSuchUserException {
    // The user themselves, an administrator or privileged code may change the flag; unlike
    // isIdentityEnabled, this reaches the bridge even when security is not forced.
    checkAccess(user);
    systemListener.suspend();
    ps.enter();
    try {
      bridge.setIdentityEnabled(user,enabled);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public boolean isRoleEnabled(String role) throws NoSuchRoleException {
    if(!forceSecurity)return true;
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.isRoleEnabled(role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setRoleEnabled(String role, boolean enabled) {
    // checkAccess(null) makes this administrator-only outside privileged mode, as in the other
    // role and identity management methods that pass null.
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.setRoleEnabled(role, enabled);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }


  public void addRoleToIdentity(String user, String role) throws NoSuchRoleException,
      NoSuchUserException {
    // A user may add roles to their own identity, since checkAccess accepts a matching name as
    // well as an administrator.
    checkAccess(user);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.addRoleToIdentity(user, role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }


  public void removeRoleFromIdentity(String user, String role) throws NoSuchRoleException,
      NoSuchUserException {
    // The access check still runs before the suspend on the same line, so a refusal leaves the
    // listener and privileged mode untouched.
    checkAccess(user);    systemListener.suspend();
    ps.enter();
    try{
      bridge.removeRoleFromIdentity(user,role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }


  /**
   * Registers three activity registries, one model registry and the default namespace register,
   * each under its getId(); this insertion order is the order in which activity lookups search:
   * Java class, formal, then R script.
   */
  private void initRegistries() throws IOException,DirectorException{
    Registry ar = new JavaClassActivityRegistry(ps,this);
    activityRegistries.put(ar.getId(),ar);
    ar = new FormalActivityRegistry(ps,this);
    activityRegistries.put(ar.getId(),ar);

    ar=new RScriptActivityRegistry(ps, this);
    activityRegistries.put(ar.getId(),ar);

    Registry mr = new UMLModelRegistry(ps,session);
    modelRegistries.put(mr.getId(),mr);
    // Assigned before checkSystemNamespaces, which reads it.
    defaultNsRegister=new NamespaceRegisterImpl(ps,this);
    nsRegistries.put(defaultNsRegister.getId(),defaultNsRegister);

    checkSystemNamespaces();
  }

  public String getDefaultDefaultRole() {
    // Has no forceSecurity shortcut, so the bridge is asked whether or not security is forced.
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.getDefaultDefaultRole();
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setDefaultDefaultRole(String role) {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try {
      bridge.setDefaultDefaultRole(role);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setRoleProperty(String roleName, String namespace, String key,
      String value) {
    // Forwards straight to the bridge inside the suspend and privileged wrapper; the property and
    // props reader and writer methods below share this shape.
    systemListener.suspend();
    ps.enter();
    try {
      bridge.setRoleProperty(roleName, namespace, key, value);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public String getIdentityProperty(String identName, String namespace, String key)
      throws NoSuchUserException {
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.getIdentityProperty(identName,namespace,key);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setIdentityProperty(String identName, String namespace, String key,
      String value) throws NoSuchUserException {
    systemListener.suspend();
    ps.enter();
    try{
      bridge.setIdentityProperty(identName, namespace, key, value);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

   

   public Writer getRolePropsWriter(String role, String namespace)
      throws NoSuchRoleException {
    // The bridge's Writer is returned after privileged mode has been left and the listener
    // resumed, so the caller writes through it outside that wrapper.
    systemListener.suspend();
    ps.enter();
    try{
      return bridge.getRolePropsWriter(role,namespace);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Reader getIdentityPropsReader(String user, String namespace)
      throws NoSuchUserException {
     systemListener.suspend();
    ps.enter();
    try{
      return bridge.getIdentityPropsReader(user,namespace);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Writer getIdentityPropsWriter(String user, String namespace)
      throws NoSuchUserException {
     systemListener.suspend();
    ps.enter();
    try{
      return bridge.getIdentityPropsWriter(user,namespace);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Reader getRolePropsReader(String role, String namespace) throws
      NoSuchRoleException {
    systemListener.suspend();
    ps.enter();
    try{
      return bridge.getRolePropsReader(role,namespace);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

   

  public String getRoleProperty(String roleName, String namespace, String key) {
    systemListener.suspend();
    ps.enter();
    try{
      return bridge.getRoleProperty(roleName,namespace,key);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }



  public Object getIdentityAnnotation(String user, String namespace) throws NoSuchUserException{
    // Reads the annotation straight from the user's document, for example user u1 maps to
    // /.security/users/u1, without suspending the listener or entering privileged mode. A missing
    // document becomes NoSuchUserException, and an IOException is rethrown unchecked.
    try {
      RepositoryDocument doc = session.getDocument("/.security/users/" + user);
      if (doc == null) {
        throw new NoSuchUserException(user);
      }
      return doc.getAnnotation(namespace);
    }catch(IOException e){
      throw new RuntimeException(e);
    }
  }


  public void setIdentityAnnotation(String user, String namespace, Object annotation)throws NoSuchUserException{
    // Writes the annotation for the namespace onto the user's document, using the same path rule
    // and error handling as getIdentityAnnotation.
    try {
      RepositoryDocument doc = session.getDocument("/.security/users/" + user);
      if (doc == null) {
        throw new NoSuchUserException(user);
      }
      doc.setAnnotation(namespace, annotation);
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }

  public Object getRoleAnnotation(String role, String namespace)throws NoSuchRoleException {
    // Same lookup under /.security/roles/, with NoSuchRoleException for a missing role document.
    try {
      RepositoryDocument doc = session.getDocument("/.security/roles/" + role);
      if (doc == null) {
        throw new NoSuchRoleException(role);
      }
      return doc.getAnnotation(namespace);
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }

  public void setRoleAnnotation(String role, String namespace, Object annotation)throws NoSuchRoleException{
    try {
      RepositoryDocument doc = session.getDocument("/.security/roles/" + role);
      if (doc == null) {
        throw new NoSuchRoleException(role);
      }
      doc.setAnnotation(namespace, annotation);
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }

  public String [] getRoleAnnotationNamespaces(String role) throws NoSuchRoleException{
    // Lists the namespaces annotated on the role's document.
    try {
      RepositoryDocument doc = session.getDocument("/.security/roles/" + role);
      if (doc == null) {
        throw new NoSuchRoleException(role);
      }
      return doc.getNamespaces();
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }
   //identities

   public String [] getIdentityAnnotationNamespaces(String user) throws NoSuchUserException {
    // Mirror of getRoleAnnotationNamespaces under /.security/users/.
    try {
      RepositoryDocument doc = session.getDocument("/.security/users/" + user);
      if (doc == null) {
        throw new NoSuchUserException(user);
      }
      return doc.getNamespaces();
    } catch(IOException e){
      throw new RuntimeException(e);
    }
   }

   public boolean isAdminRole(String role) throws NoSuchRoleException{
    // Without forced security every role, the built-in ones included, counts as admin. With it,
    // All, NoneButMe and Default are reported as non-admin without asking the bridge.
    if(!forceSecurity)return true;
    if("All".equals(role))return false;
    if("NoneButMe".equals(role))return false;
    if("Default".equals(role))return false;
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.isAdminRole(role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }



   public void setAdminRole(String role, boolean admin) {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.setAdminRole(role,admin);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Set getAllRoles() {
    // A new empty set is returned when security is not forced.
    if(!forceSecurity)return new HashSet();
    systemListener.suspend();
    ps.enter();
    try{
      return bridge.getAllRoles();

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  /**
   * Returns the list of roles supervised by the role
   *
   * @param role String
   * @return Set
   * @throws NoSuchRoleException
   */
   public Set getSupervisedRoles(String role) throws NoSuchRoleException {
    if(!forceSecurity)return new HashSet();
    systemListener.suspend();
    ps.enter();
    try{
      return bridge.getSupervisedRoles(role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public boolean login(String user) throws NoSuchUserException {
    // Without forced security any name logs in; otherwise the bridge decides.
    if(!forceSecurity)return true;
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.login(user);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public boolean login(String user, String pass) throws NoSuchUserException {
    // The password variant; it likewise returns true for any input when security is not forced.
    if(!forceSecurity)return true;
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.login(user,pass);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Set getAllIdentities() {
    if(!forceSecurity)return new HashSet();
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.getAllIdentities();
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public boolean identityExists(String user) {
    // Every name is reported as existing when security is not forced.
    if(!forceSecurity)return true;
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.identityExists(user);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public String getDefaultRole(String user) throws NoSuchUserException {
    // Without security the built-in default role's name is returned. Otherwise a null from the
    // bridge falls back to the system-wide default, so a user with no default of their own gets
    // getDefaultDefaultRole's value.
    if(!forceSecurity)return DefaultRole.DEFAULT_ROLE.getName();
    systemListener.suspend();
    ps.enter();
    String role;
    try {
      role= bridge.getDefaultRole(user);
      if(role==null){
        role=bridge.getDefaultDefaultRole();
      }

      return role;
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setDefaultRole(String user, String role) throws
      NoSuchUserException, NoSuchRoleException {
    checkAccess(user);
    systemListener.suspend();
    ps.enter();
    try {
      bridge.setDefaultRole(user,role);
    }finally{
      ps.leave();
      systemListener.resume();
    }
  }



  public void createIdentity(String user, String password, String defaultRole) throws
      NoSuchRoleException {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.createIdentity(user,password,defaultRole);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void removeIdentity(String user) {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.removeIdentity(user);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void createRole(String role, boolean isAdmin) {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.createRole(role,isAdmin);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void removeRole(String role) throws NoSuchRoleException {
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.removeRole(role);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void addSupervisedRole(String role, String srole) throws
      NoSuchRoleException {
    checkAccess(null);
    // The self-supervision case returns quietly, but only after the access check, so a
    // non-administrator is still refused for it.
    if (role.equals(srole)) {
      return;
    }
    systemListener.suspend();
    ps.enter();
    try{
      bridge.addSupervisedRole(role,srole);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void removeSupervisedRole(String role, String srole) throws
      NoSuchRoleException {
    checkAccess(null);
    // Removing a role from its own supervision is a silent no-op, checked after access as in
    // addSupervisedRole.
    if (role.equals(srole)) {
      return;
    }
    systemListener.suspend();
    ps.enter();
    try{
      bridge.removeSupervisedRole(role,srole);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  /**
   * Returns the list of roles belonging to this identity
   *
   * @param user String
   * @return Set
   * @throws NoSuchUserException
   */
   public Set getIdentityRoles(String user) throws NoSuchUserException {
    // Without security the caller gets a new HashSet copy of all built-in role names, so changing
    // it leaves DefaultRole.ROLE_NAMES_SET as it is.
    if(!forceSecurity)return new HashSet(DefaultRole.ROLE_NAMES_SET);
    systemListener.suspend();
    ps.enter();
    try {
      return bridge.getIdentityRoles(user);
    } finally {
      ps.leave();
      systemListener.resume();
    }
  }



  public void setPassword(String user, String pass)throws NoSuchUserException {
    // Outside privileged mode only an administrator may set a password, including a user's own.
    checkAccess(null);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.setPassword(user,pass);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

   public Properties getIdentityProperties(String user) throws NoSuchUserException {
    systemListener.suspend();
    ps.enter();
    try{
      // Reads through the bridge's getIdentityInfo; setIdentityProperties writes through
      // setIdentityInfo.
      return bridge.getIdentityInfo(user);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public void setIdentityProperties(String user, Properties props) throws
      NoSuchUserException {
    // The user or an administrator may replace the info.
    checkAccess(user);
    systemListener.suspend();
    ps.enter();
    try{
      bridge.setIdentityInfo(user,props);

    }finally{
      ps.leave();
      systemListener.resume();
    }
  }

  public Registry [] getModelRegistries() {
    // Returns a new array in registry insertion order; changing it leaves the map as it is.
    return (Registry [])modelRegistries.values().toArray(new Registry[modelRegistries.values().size()]);
  }

  public void unregisterModel(String smmid) throws StateMachineRegistryException,
      NoSuchModelExeption {

    // Deletes the model's document under /.security/models, for example id m1 maps to
    // models/m1.model; modelRegistries is not touched here. A missing document raises
    // NoSuchModelExeption, an IOException is rethrown unchecked, and the finally block resumes the
    // listener either way.
    systemListener.suspend();
    ps.enter();
    try{

    RepositoryFolder baseDoc =(RepositoryFolder)session.getDocument("/.security");
    RepositoryDocument mdoc=baseDoc.getDocument("models/"+smmid+".model");
    if(mdoc==null){
      throw  new NoSuchModelExeption(smmid);
    }
    mdoc.getParentDocument().deleteDocument(mdoc);

    } catch(IOException e){
      throw  new RuntimeException(e);
    }
    finally{
      ps.leave();
      systemListener.resume();
    }

  }


  public StateMachine getModel(String smmid) throws StateMachineRegistryException,
      NoSuchModelExeption {
    // The first model registry in insertion order that holds the id supplies the model; a
    // NoSuchRegistrableException after hasItem said yes is rethrown unchecked, and no match gives
    // NoSuchModelExeption.
    for(Iterator iterator=modelRegistries.values().iterator();iterator.hasNext();){
      Registry registry=(Registry)iterator.next();
      if(registry.hasItem(smmid)){
        try {
          return (StateMachine)registry.getItem(smmid,null);
        } catch (NoSuchRegistrableException e) {
          throw new RuntimeException(e);
        }
      }

    }
    throw new NoSuchModelExeption(smmid);
  }

  public Registry getModelRegistry(String registryId) throws NoSuchActivityException{
     // An unknown id raises NoSuchActivityException with a message naming the id.
     if(!modelRegistries.containsKey(registryId)){
       throw new NoSuchActivityException("State machine model registry "+
                               registryId +" not found.");
     }
     return (Registry)modelRegistries.get(registryId);
  }

  public boolean hasModelRegistered(String id){
    return modelRegistries.containsKey(id);
  }

    public String[] getModels() throws StateMachineRegistryException {
      // Collects ids from all model registries into a LinkedHashSet, so an id held by two
      // registries appears once, in the order it was first met.
      LinkedHashSet set=new LinkedHashSet();
      for(Iterator iterator=modelRegistries.values().iterator();iterator.hasNext();){
         Registry registry=(Registry)iterator.next();
         Entity modelIds [] = registry.getItems();
         for(int i=0;i<modelIds.length;i++){
           Entity modelId = modelIds[i];
           set.add(modelId.getId());
         }
      }
      return (String[])set.toArray(new String[set.size()]);
    }


  public void unregisterActivity(String id) throws NoSuchActivityException {
    boolean found=false;
    // Removes the id from each activity registry that holds it, not just the first, and throws
    // only when none did.
    for(Iterator iterator=activityRegistries.values().iterator();iterator.hasNext();){
      Registry registry=(Registry)iterator.next();
      if(registry.hasItem(id)){
        try {
          registry.removeItem(id);
          found=true;
        } catch (NoSuchRegistrableException e) {
          throw new RuntimeException(e);
        }
      }
    }
    if(!found){
      throw new NoSuchActivityException(id);
    }

  }

  public Activity getActivity(String id, Active active) throws NoSuchActivityException {
    // The search stops at the first registry holding the id, so with the order from initRegistries
    // a Java class activity wins over a formal or R script one with the same id; active is passed
    // through to getItem.
    for(Iterator iterator=activityRegistries.values().iterator();iterator.hasNext();){
      Registry registry=(Registry)iterator.next();
      if(registry.hasItem(id)){
        try {
          return (Activity)registry.getItem(id,active);
        } catch (NoSuchRegistrableException e) {
          throw new RuntimeException(e);
        }
      }
    }
    throw new NoSuchActivityException(id);
 }

  public boolean hasActivityRegistered(String id) {
    for(Iterator iterator=activityRegistries.values().iterator();iterator.hasNext();){
      Registry registry=(Registry)iterator.next();
      if(registry.hasItem(id)){
        return true;
      }
    }
    return false;
  }

  public Activity[] getRegisteredActivities(){
    // Gathers items from all activity registries, dropping duplicates by equality and keeping
    // registry order; each item must be an Activity, because they are stored into an Activity
    // array.
    LinkedHashSet set=new LinkedHashSet();
    for(Iterator iterator=activityRegistries.values().iterator();iterator.hasNext();){
      Registry registry=(Registry)iterator.next();
      set.addAll(Arrays.asList(registry.getItems()));
    }
    return (Activity [])set.toArray(new Activity[set.size()]);
  }


  public NamespaceRegister[] getNamespaceRegistries() {
    return  (NamespaceRegister[])nsRegistries.values().toArray(new NamespaceRegister[nsRegistries.values().size()]);
  }

  public ActiveSession getSession() {
    return session;
  }

  public Registry[] getActivityRegistries() {
    return (Registry[])activityRegistries.values().toArray(new Registry[activityRegistries.values().size()]);
  }


  public void registerFormalActivity(String id, String name, String description) {
    // Finds the formal registry by its class name, so this works only while that registry's getId
    // equals FormalActivityRegistry's class name.
    FormalActivityRegistry far=  (FormalActivityRegistry)activityRegistries.get(FormalActivityRegistry.class.getName());
    far.register(id,name,description);
  }

  public Registry getActivityRegistry(String id) throws NoSuchActivityException{
     if(!activityRegistries.containsKey(id)){
       throw new NoSuchActivityException(id);
     }
     return (Registry)activityRegistries.get(id);
  }

  public Set getActivities() {
    // Returns the activity registries themselves, not their items, in a new ordered set.
    return new LinkedHashSet(Arrays.asList(getActivityRegistries()));
  }


  public NamespaceRegister getNamespaceRegister(String id) {
    // An unknown id raises NoSuchNamespaceRegisterException, which the method does not declare.
    if(!nsRegistries.containsKey(id)){
      throw new NoSuchNamespaceRegisterException(id);
    }
    return (NamespaceRegister)nsRegistries.get(id);
  }

  public NamespaceRegister getDefaultNamespaceRegister() {
    return defaultNsRegister;
  }

  public void unregisterNamespace(String ns) throws NoSuchNamespaceException {
    // Removes the namespace only from the first register that has it; later registers holding the
    // same namespace keep it.
    for(Iterator iterator=nsRegistries.values().iterator();iterator.hasNext();){
      NamespaceRegister nsr=(NamespaceRegister)iterator.next();
      if(nsr.hasNamespace(ns)){
        nsr.removeNamespace(ns);
        return;
      }
    }
    throw new NoSuchNamespaceException(ns);
  }

  public String getAliasForNamespace(String ns) throws NoSuchNamespaceException {
    // The first register in insertion order that knows the namespace supplies its alias.
    for(Iterator iterator=nsRegistries.values().iterator();iterator.hasNext();){
      NamespaceRegister nsr=(NamespaceRegister)iterator.next();
      if(nsr.hasNamespace(ns)){
        return nsr.getAlias(ns);
      }
    }
    throw new NoSuchNamespaceException(ns);
  }

  public String getNamespaceForAlias(
      String alias)       throws NoSuchNamespaceAliasException {
    // The first register in insertion order that knows the alias supplies its namespace.
    for(Iterator iterator=nsRegistries.values().iterator();iterator.hasNext();){
      NamespaceRegister nsr=(NamespaceRegister)iterator.next();
      if(nsr.hasNamespaceByAlias(alias)){
        return nsr.getNamespaceByAlias(alias);
      }
    }
    throw new NoSuchNamespaceAliasException(alias);
  }

  public String[] getNamespaces() {
    // The results are merged in a HashSet, so duplicates across registers collapse and the array
    // order is unspecified, unlike the ordered model and activity lists.
    Set all=new HashSet();
    for(Iterator iterator=nsRegistries.values().iterator();iterator.hasNext();){
      NamespaceRegister nsr=(NamespaceRegister)iterator.next();
      String [] nss=nsr.getNamespaces();
      all.addAll(Arrays.asList(nss));      
    }
    return (String[])all.toArray(new String[all.size()]);
  }

  public void logoutIdentity() {
    // In concurrent mode only the calling thread's entry is removed; other threads stay logged in.
    if(multiUserMode){
         userMap.remove(Thread.currentThread());
    }else{
       identity=null;
    }
  }

  public Identity getLoggedIdentity() {
    Identity idnt;
    // Reads from the store that matches the current mode; an identity set under the other mode is
    // not seen, since switching modes moves nothing between stores.
    if(multiUserMode){
       idnt=(Identity)userMap.get(Thread.currentThread());
    }else{
      idnt=identity;
    }
    return idnt;
  }

  public void setLoggedIdentity(Identity ident) {
    // In concurrent mode the identity is keyed by the calling thread, so each thread must set its
    // own.
    if(multiUserMode){
       userMap.put(Thread.currentThread(),ident);
    }else{
       identity=ident;
    }
  }


  public void setConcurrentMode(boolean flag) {
    // Only changes which store later calls use; entries already in either store stay as they were.
    multiUserMode=flag;
  }

  public boolean getConcurrentMode() {
    return multiUserMode;
  }

  public boolean isSecurityForced() {
    return forceSecurity;
  }




}
