/*
 * Wraps another RepositoryAdministrator and forwards each role, identity, annotation, model,
 * activity, namespace, login and property call to it, passing the same arguments and returning its
 * results. Only two pieces of state belong to the wrapper itself. The first is the SecuritySession
 * stored by initialize, which getSession returns; the second is the RepositoryFolder given to the
 * constructor, which getDelegatedRootFolder returns. initialize must run before getSession returns
 * anything but null. None of the forwarding methods read the session or the folder, so their
 * results depend entirely on the wrapped administrator.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.Activity;
import com.ixnovia.active.NamespaceRegister;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NoSuchNamespaceAliasException;
import com.ixnovia.active.NoSuchNamespaceException;
import com.ixnovia.active.NoSuchNamespaceRegisterException;
import com.ixnovia.active.Registry;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.PrivilegedModeSwitcher;
import com.ixnovia.security.Identity;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.StateMachineRegistryException;

import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;

public class DelegatingAdministrator implements RepositoryAdministrator {
    /**
     * The administrator that every forwarding method calls. It is fixed at construction; if it is
     * null, each forwarding method throws NullPointerException.
     */
    private final RepositoryAdministrator delegated;
    /**
     * Set only by initialize. It is null until then and is replaced on each later initialize call.
     */
    private SecuritySession session;
    /**
     * Folder this administrator acts on, as given by the caller. No forwarding call reads it;
     * getDelegatedRootFolder only hands it back.
     */
    private RepositoryFolder delegatedRootFolder;


    /**
     * Stores both references without checking them for null.
     */
    public DelegatingAdministrator(final RepositoryAdministrator delegated, final RepositoryFolder delegatedRootFolder) {
        this.delegated = delegated;
        this.delegatedRootFolder = delegatedRootFolder;
    }


    // only the session is kept; the credentials and the switcher are ignored
    public void initialize(SecuritySession session, UserCredentials uc, PrivilegedModeSwitcher switcher) {
        this.session = session;
    }
    
    
    /**
     * Returns the stored SecuritySession typed as an ActiveSession, which the assignment shows is
     * a supertype of it. Returns null if initialize has not been called.
     */
    public ActiveSession getSession() {
        return this.session;
    }

    
    /**
     * Get the RepositoryFolder on which this Administrator acts
     */
    public RepositoryFolder getDelegatedRootFolder(){
        return this.delegatedRootFolder;
    }
    
    
    /**
     * Role queries and updates pass the role name through untouched, so any NoSuchRoleException
     * comes from the wrapped administrator.
     */
    public boolean isAdminRole(String role) throws NoSuchRoleException {
        return delegated.isAdminRole(role);
    }

    public void setAdminRole(String role, boolean admin) {
        delegated.setAdminRole(role, admin);
    }

    /**
     * Sets are returned as the wrapped administrator builds them; nothing here filters them by the
     * root folder or the session.
     */
    public Set  getAllRoles() {
        return delegated.getAllRoles();
    }

    public Set  getSupervisedRoles(String role) throws NoSuchRoleException {
        return delegated.getSupervisedRoles(role);
    }

    /**
     * Both login variants return the wrapped administrator's answer directly. Nothing in this
     * object records who logged in, so getLoggedIdentity also asks the wrapped administrator.
     */
    public boolean login(String user) throws NoSuchUserException {
        return delegated.login(user);
    }

    public boolean login(String user, String pass) throws NoSuchUserException {
        return delegated.login(user, pass);
    }

    public Set  getAllIdentities() {
        return delegated.getAllIdentities();
    }

    /**
     * Returns the wrapped answer. Unlike the identity lookups around it, it declares no
     * NoSuchUserException.
     */
    public boolean identityExists(String user) {
        return delegated.identityExists(user);
    }

    public String getDefaultRole(String identity) throws NoSuchUserException {
        return delegated.getDefaultRole(identity);
    }

    public Set  getIdentityRoles(String user) throws NoSuchUserException {
        return delegated.getIdentityRoles(user);
    }

    public void setPassword(String user, String pass) throws NoSuchUserException {
        delegated.setPassword(user, pass);
    }

    public Properties  getIdentityProperties(String user) throws NoSuchUserException {
        return delegated.getIdentityProperties(user);
    }

    public void setIdentityProperties(String user, Properties props) throws NoSuchUserException {
        delegated.setIdentityProperties(user, props);
    }

    public boolean isIdentityEnabled(String user) throws NoSuchUserException {
        return delegated.isIdentityEnabled(user);
    }

    public void setIdentityEnabled(String user, boolean enabled) throws NoSuchUserException {
        delegated.setIdentityEnabled(user, enabled);
    }

    public boolean isRoleEnabled(String role) throws NoSuchRoleException {
        return delegated.isRoleEnabled(role);
    }

    public void setRoleEnabled(String role, boolean enabled) {
        delegated.setRoleEnabled(role, enabled);
    }

    public void removeRoleFromIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        delegated.removeRoleFromIdentity(user, role);
    }

    public void addRoleToIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        delegated.addRoleToIdentity(user, role);
    }

    public void setDefaultRole(String user, String role) throws NoSuchUserException, NoSuchRoleException {
        delegated.setDefaultRole(user, role);
    }

    /**
     * Identity and role creation and removal go to the wrapped administrator with no local
     * bookkeeping, so nothing in this wrapper needs updating afterwards.
     */
    public void createIdentity(String user, String password, String defaultRole) throws NoSuchRoleException {
        delegated.createIdentity(user, password, defaultRole);
    }

    public void removeIdentity(String user) {
        delegated.removeIdentity(user);
    }

    public void createRole(String role, boolean adminRole) {
        delegated.createRole(role, adminRole);
    }

    public void removeRole(String role) throws NoSuchRoleException {
        delegated.removeRole(role);
    }

    public void addSupervisedRole(String role, String srole) throws NoSuchRoleException {
        delegated.addSupervisedRole(role, srole);
    }

    public void removeSupervisedRole(String role, String srole) throws NoSuchRoleException {
        delegated.removeSupervisedRole(role, srole);
    }

    /**
     * This getter and the setter below read and write the same value of the wrapped administrator.
     */
    public String getDefaultDefaultRole() {
        return delegated.getDefaultDefaultRole();
    }

    public void setDefaultDefaultRole(String role) {
        delegated.setDefaultDefaultRole(role);
    }

    /**
     * Annotation reads and writes for identities and roles are keyed by name plus namespace and
     * are forwarded exactly as given, including the annotation object.
     */
    public Object getIdentityAnnotation(String user, String namespace) throws NoSuchUserException {
        return delegated.getIdentityAnnotation(user, namespace);
    }

    public void setIdentityAnnotation(String user, String namespace, Object annotation) throws NoSuchUserException {
        delegated.setIdentityAnnotation(user, namespace, annotation);
    }

    public String[]  getIdentityAnnotationNamespaces(String user) throws NoSuchUserException {
        return delegated.getIdentityAnnotationNamespaces(user);
    }

    public Object getRoleAnnotation(String role, String namespace) throws NoSuchRoleException {
        return delegated.getRoleAnnotation(role, namespace);
    }

    public void setRoleAnnotation(String role, String namespace, Object annotation) throws NoSuchRoleException {
        delegated.setRoleAnnotation(role, namespace, annotation);
    }

    public String[]  getRoleAnnotationNamespaces(String role) throws NoSuchRoleException {
        return delegated.getRoleAnnotationNamespaces(role);
    }

    /**
     * Model, activity and namespace registries are returned exactly as the wrapped administrator
     * supplies them, arrays included, so callers see its registries rather than any wrapper.
     */
    public Registry[] getModelRegistries() {
        return delegated.getModelRegistries();
    }

    public Registry getModelRegistry(String registryId) throws NoSuchActivityException {
        return delegated.getModelRegistry(registryId);
    }

    /**
     * StateMachineRegistryException and NoSuchModelExeption both propagate unchanged from the
     * wrapped administrator.
     */
    public void unregisterModel(String smmid) throws StateMachineRegistryException, NoSuchModelExeption {
        delegated.unregisterModel(smmid);
    }

    public StateMachine getModel(String smmid) throws StateMachineRegistryException, NoSuchModelExeption {
        return delegated.getModel(smmid);
    }

    public String[]  getModels() throws StateMachineRegistryException {
        return delegated.getModels();
    }

    public boolean hasModelRegistered(String id) {
        return delegated.hasModelRegistered(id);
    }

    public Registry[] getActivityRegistries() {
        return delegated.getActivityRegistries();
    }

    /**
     * Id, name and description are forwarded unchanged. unregisterActivity and the activity
     * lookups that follow work on the same wrapped administrator.
     */
    public void registerFormalActivity(String id, String name, String description) {
        delegated.registerFormalActivity(id, name, description);
    }

    public Registry getActivityRegistry(String id) throws NoSuchActivityException {
        return delegated.getActivityRegistry(id);
    }

    public void unregisterActivity(String id) throws NoSuchActivityException {
        delegated.unregisterActivity(id);
    }

    public Activity getActivity(String id, Active active) throws NoSuchActivityException {
        return delegated.getActivity(id, active);
    }

    public boolean hasActivityRegistered(String id) {
        return delegated.hasActivityRegistered(id);
    }

    public Activity[] getRegisteredActivities() {
        return delegated.getRegisteredActivities();
    }

    public NamespaceRegister[] getNamespaceRegistries() {
        return delegated.getNamespaceRegistries();
    }

    public NamespaceRegister getNamespaceRegister(String id) throws NoSuchNamespaceRegisterException {
        return delegated.getNamespaceRegister(id);
    }

    public NamespaceRegister getDefaultNamespaceRegister() {
        return delegated.getDefaultNamespaceRegister();
    }

    public void unregisterNamespace(String ns) throws NoSuchNamespaceException {
        delegated.unregisterNamespace(ns);
    }

    public String getAliasForNamespace(String ns) throws NoSuchNamespaceException {
        return delegated.getAliasForNamespace(ns);
    }

    public String getNamespaceForAlias(String alias) throws NoSuchNamespaceAliasException {
        return delegated.getNamespaceForAlias(alias);
    }

    public String[]  getNamespaces() {
        return delegated.getNamespaces();
    }

    /**
     * The logged-identity state lives only in the wrapped administrator, so logging out here logs
     * out there; this class keeps no separate copy.
     */
    public void logoutIdentity() {
        delegated.logoutIdentity();
    }

    public Identity getLoggedIdentity() {
        return delegated.getLoggedIdentity();
    }

    public void setLoggedIdentity(Identity ident) {
        delegated.setLoggedIdentity(ident);
    }

    /**
     * Concurrent mode is a flag of the wrapped administrator, and getConcurrentMode reads that
     * same flag back.
     */
    public void setConcurrentMode(boolean flag) {
        delegated.setConcurrentMode(flag);
    }

    public boolean getConcurrentMode() {
        return delegated.getConcurrentMode();
    }

    /**
     * Reports the wrapped administrator's setting; this class has no setter for it.
     */
    public boolean isSecurityForced() {
        return delegated.isSecurityForced();
    }

    /**
     * Role and identity properties are addressed by name, namespace and key. Only the identity
     * variants declare NoSuchUserException; the role variants declare no checked exception.
     */
    public void setRoleProperty(String roleName, String namespace, String key, String value) {
        delegated.setRoleProperty(roleName, namespace, key, value);
    }

    public String getRoleProperty(String roleName, String namespace, String key) {
        return delegated.getRoleProperty(roleName, namespace, key);
    }

    public String getIdentityProperty(String identName, String namespace, String key) throws NoSuchUserException {
        return delegated.getIdentityProperty(identName, namespace, key);
    }

    public void setIdentityProperty(String identName, String namespace, String key, String value) throws NoSuchUserException {
        delegated.setIdentityProperty(identName, namespace, key, value);
    }

    /**
     * This class keeps no reference to the returned Reader or Writer, so closing it is left to the
     * caller.
     */
    public Reader getIdentityPropsReader(String user, String namespace) throws NoSuchUserException {
        return delegated.getIdentityPropsReader(user, namespace);
    }

    public Writer getIdentityPropsWriter(String user, String namespace) throws NoSuchUserException {
        return delegated.getIdentityPropsWriter(user, namespace);
    }

    public Reader getRolePropsReader(String role, String namespace) throws NoSuchRoleException {
        return delegated.getRolePropsReader(role, namespace);
    }

    public Writer getRolePropsWriter(String role, String namespace) throws NoSuchRoleException {
        return delegated.getRolePropsWriter(role, namespace);
    }
}
