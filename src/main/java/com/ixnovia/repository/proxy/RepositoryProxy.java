package com.ixnovia.repository.proxy;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.marshalling.messaging.RemoteCallException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateCondition;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.Identity;
import com.ixnovia.security.Role;
import com.ixnovia.statemachine.StateMachine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Remote interface to one repository service: every repository, entity, document, folder,
 * access-control, security and state-machine operation in a single flat set. Almost every method
 * takes the session object as its first argument, so the server can check the caller's role on
 * each call.
 */
public interface RepositoryProxy {

    public static final String LOOKUP_GROUP = "233.0.0.1";
    /**
     * Port paired with LOOKUP_GROUP for lookup traffic. A change here must be made on clients and
     * services alike.
     */
    public static final int LOOKUP_SERVICE_PORT = 10240;

    /**
     * Formats the repository.
     * Deletes all documents of this repository without asking.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    void format(Object session) throws RemoteCallException;

    /**
     * Closes the repository.
     * Invoking any method upon the repository proxy afterwards
     * may or may not succeed, but the service will not receive any
     * calls.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     */
    void close(Object session) throws RemoteCallException;

    /**
     * Returns the root folder of the repository.
     * This method does not require any role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     */
    RepositoryFolder getRootFolder(Object session) throws RemoteCallException;

    /**
     * Returns all documents specified by the path and proxifies them.
     * This is the basic way to access all repository documents.
     * Calling process must have Role.READER role in order to use this method.
     * @param session - session object
     * @param path the path to document(s)
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryDocument[] getDocuments(Object session, String path) throws RemoteCallException;

    /**
     * Returns the document by provided unique id. This is the only
     * way to access the document with given name id, because IDs are relative to
     * given session. (Here the path to the document IS the ID).
     * Calling process must have Role.READER role in order to use this method.
     * @param session - session object
     * @param id un unique identifier of a document
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryDocument getDocumentById(Object session, Object id) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Methods from com.ixnovia.repository.RepositoryEntity interface

    /**
     * Returns the name of this entity.
     * This method requires Role.READER role to succeed.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    String getName(Object session) throws RemoteCallException;

    /**
     * Sets the name of this entity.
     * This method requires Role.WRITER role to succeed.
     *
     * @param session - session object
     * @param name the new name
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    void setName(Object session, String name) throws RemoteCallException;

    /**
     * Returns the size of this document in bytes.
     * This method (the getSize method) requires Role.READER role to succeed.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Long getSize(Object session) throws RemoteCallException;

    /**
     * This method allows to determine feature supported by an entity.
     * This method requires Role.READER role to succeed.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @param name the name of a feature
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Boolean hasFeature(Object session, String name) throws RemoteCallException;

    /**
     * Sets the property of this document.
     * Invoker process must have Role.WRITER role.
     * @param session - session object
     * @param name the name of the property
     * @param value the value of the property
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    void setProperty(Object session, String name, Object value) throws RemoteCallException;

    /**
     * Returns the value of a property.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @param name the name of the property
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Object getProperty(Object session, String name) throws RemoteCallException;

    /**
     * Returns the base URL used to construct the URL that
     * can be used to access document in client-server manner.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    String getBaseURL(Object session) throws RemoteCallException;

    /**
     * Sets the base URL used to construct the URL that
     * can be used to access document in client-server manner.
     * Invoker process must have Role.WRITER role.
     * @param session - session object
     * @param baseURL new base url
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    void setBaseURL(Object session, String baseURL) throws RemoteCallException;

    /**
     * Returns the path that can uniquely identify this observer
     * within the repository.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    String getPath(Object session) throws RemoteCallException;

    /**
     * Returns the link to this document that can be used
     * to access document from other repositories.
     * The method does not require any role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     */
    DocumentLink createLink(Object session) throws RemoteCallException;

    /**
     * Returns this document as a link to a remote doument.
     * If it is already a link, no change is done. Otherwise
     * invoking the resolve method.
     * This method requires Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    DocumentLink resolveAsLink(Object session) throws RemoteCallException;

    /**
     * Returns the parent folder of this entity.
     * This method requires Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryFolder getParent(Object session) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the URI that can uniquely identify this entity within any repository
     * served by the same repository service.
     * This method does not require any role.
     * @throws RemoteCallException - if remote call fails for any reason
     */
    public URI getProxyURI() throws RemoteCallException;

    /**
     * Returns URL that can be used to access document in client-server manner.
     * Invoker process must have Role.READER role. This method is an extension of
     * RepositoryEntity interface.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    URL getURL(Object session) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////
    // Methods from RepositoryDocument intereface

    /**
     * Returns the content type of the document.
     * This method requires Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    String getContentType(Object session) throws RemoteCallException;

    /**
     * Returns an inbput stream for reading from this document.
     * This method requires Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    InputStream getInputStream(Object session) throws RemoteCallException;

    /**
     * Returns an output stream for writing data to this document.
     * If stream is open with this method twice, writing an specific
     * document is implementation dependent.
     * @param session - session object
     * @return output stream to write data to
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    OutputStream getOutputStream(Object session) throws RemoteCallException;

    /**
     * Returns an output stream for writing data to this document.
     * @param session - session object
     * @param append whether written data are appended to the document
     * @return output stream to write data to
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    OutputStream getOutputStream(Object session, boolean append) throws RemoteCallException;

    /**
     * Returns a DOM document for the document if it is an XML document,
     * otherwise returns null.
     * Invoker process must have Role.READER role.
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Document getDOMDocument(Object session) throws RemoteCallException;

    /**
     * Parses this document with SAX Parser and fires SAX events to a given handler.
     * The method may be costly, because it will read document from a file stream.
     * It is up to client programmer to cache result according to his/her needs.
     * Invoker process must have Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    void parse(Object session, DefaultHandler handler) throws RemoteCallException;

    /**
     * Returns the byte representation of the file.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    byte[] getBytes(Object session) throws RemoteCallException;

    /**
     * Returns the date when the document was last modified.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Date getModificationDate(Object session) throws RemoteCallException;

    /**
     * Returns child documents.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryDocument[] getDocuments(Object session) throws RemoteCallException;

    /**
     * Returns a child document with a certain name.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @param name of the child document to be returned
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryDocument getDocument(Object session, String name) throws RemoteCallException;

    /**
     * Deletes documents.
     * This method requires Role.WRITER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role
     */
    void deleteDocuments(Object session) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////
    // Methods from RepositoryFolder

    /**
     * Creates a new document.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @return the new created document
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryDocument createDocument(Object session, String name) throws RemoteCallException;

    /**
     * Creates a new folder.
     * This method requires Role.READER role.
     *
     * @param session - session object
     * @return the new created folder
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    RepositoryFolder createFolder(Object session, String name) throws RemoteCallException;

    /**
     * Deletes a document.
     * This method requires Role.WRITER role upon the document parent
     * and Role.WRITER role upon the document.
     *
     * @param session - session object
     * @param document the document to delete
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.WRITER role upon parent
     *                             - if calling process does not have Role.WRITER role upon document
     */
    void deleteDocument(Object session, RepositoryDocument document) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////
    // Methods from RepositoryAccessControl interface

    /**
     * Associate a role (groupName) in this context implies that
     * the user playing the group in this context should be allowed
     * to perform the activity.<p>
     * Invoker process must have Role.OWNER role.
     * If the invoker process has Role.REGISTRY role
     * then this operation is called without any condition.
     *
     * @param session - session object
     * @param role - either a user or a group.
     * @param activity to be associated with.
     * @param condition in which this association is valid.
     *                  If NULL, this association is valid
     *                  under ANY condition.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    void associateRole(Object session, Role role, Activity activity, StateCondition condition) throws RemoteCallException;

    /**
     * Dissociate a role (groupName) in this context implies that
     * the user playing the group in this context should be disallowed
     * to perform the activity.<p>
     * Invoker process must have Role.OWNER role.
     *
     * @param session - session object
     * @param role - either a user or a group.
     * @param activity - to be associated with.
     * @param condition in which this disassociation is valid.
     *                  If NULL, this disassociation is valid
     *                  under ANY condition.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    void dissociateRole(Object session, Role role, Activity activity, StateCondition condition) throws RemoteCallException;

    /**
     * Returns set of roles that are associated with supplied activity under certain condition,
     * that are allowed to perform the activity.<p>
     * Invoker process must have Role.OWNER role.
     *
     * @param session - session object
     * @param activity - to get associated with.
     * @param condition under which roles must be associated.
     *                  If NULL, all associated roles
     *                  under all conditions are returned.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    Set getRoles(Object session, Activity activity, StateCondition condition) throws RemoteCallException;

    /**
     * Returns all registered activities.
     * Invoker process must have Role.OWNER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    Set getActivities(Object session) throws RemoteCallException;

    /**
     * Returns an activity by given name.
     * Invoker process must have Role.OWNER role.
     *
     * @param session - session object
     * @param name the name of the registered domain independent activity.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    Activity getActivity(Object session, String name) throws RemoteCallException;

    /**
     * Returns the owner role associated with a repository entity.
     * Invoker process must have Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.READER role
     */
    Role getOwnerRole(Object session) throws RemoteCallException;

    /**
     * Sets the owner role associated with a repository entity.
     * If the invoker process has Role.REGISTRY role
     * then this operation is called without any condition.
     * Invoker process must have Role.OWNER role.
     *
     * WARNING: This operation is extremely dengerous and must be used carefully.
     * Assume that process A grants process B Role.OWNER right upon entity E.
     * Now process B can revoke all rights of process A or even block the entity at all
     * granting Role.OWNER right to very restricted group. Thus we keep two roles:
     * Role.OWNER to manage access to the entitiy and OWNER role associated with entity
     * to manage entity itself. Role.OWNER may manage all the rights associated with entity
     * except the right to change the owner role. The ownerRole is changed only by
     * current ownerRole itself or by process with Role.REGISTRY role.
     *
     * @param session - session object
     * @param role the ownerRole of a repository entity
     * @param condition when this role is used as an ownerRole.
     *                  If NULL, this role is the ownerRole
     *                  under ANY condition.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if calling process does not have Role.OWNER role
     */
    void setOwnerRole(Object session, Role role, StateCondition condition) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////
    // Methods from SecuritySession interface

    /**
     * Login to Repository service from previously established session with the authority of
     * Role.OWNER.
     * Analogous to login under administartive password (see administrator property).
     * Hence, returned object may differ from SecuritySession and the invocation of
     * {@link SecuritySession#login(Object)} on returned object
     * doesn't guarantee again Role.OWNER.
     *
     * @param session - session object
     * @param user the unique name of the user to login.
     * @throws RemoteCallException - if session object is incorrect
     *                             - if logged user does not have Role.OWNER authority
     */
    Object login(Object session, String user) throws RemoteCallException;


    /**
     * Login to Repository service from previously established session with the authority of
     * Role.OWNER.
     * Analogous to login under administartive password (see administrator property).
     * Hence, returned object may differ from SecuritySession and the invocation of
     * {@link SecuritySession#login(Object)} on returned object
     * doesn't guarantee again Role.OWNER.
     *
     * @param session the user session
     * @param user the unique name of the user to login.
     * @param password the user password
     * @throws RemoteCallException - if session object is incorrect
     *                             - if provided authentication information ins't valid
     *                             - if provided user is already logged
     *                             - if logged user does not have Role.OWNER authority
     */
    public Object login(Object session, String user, String password) throws RemoteCallException;

    /**
     * Login to Repository service from previously established session with the authority of
     * Role.OWNER.
     * Analogous to login under administartive password (see administrator property).
     * Hence, returned object may differ from SecuritySession and the invocation of
     * {@link SecuritySession#login(Object)} on returned object
     * doesn't guarantee again Role.OWNER.
     *
     * @param session the user session
     * @param user the unique name of the user to login.
     * @param password the user password
     * @param domain the user domain
     * @throws RemoteCallException - if session object is incorrect
     *                             - if provided authentication information ins't valid
     *                             - if provided user is already logged
     *                             - if logged user does not have Role.OWNER authority
     */
    public Object login(Object session, String user, String password, String domain) throws RemoteCallException;

    /**
     * Logout previously logged identity from established session.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     */
    public void logout(Object session) throws RemoteCallException;

    /**
     * Returns identity specified by current session.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     */
    public Identity getIdentity(Object session) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////
    // Methods from Manageable

    /**
     * Returns identity specified by supplied name.
     *
     * If this session has Role.OWNER role upon the whole repository,
     * this method returns identity object.
     * If this session has not Role.OWNER role upon the whole repository,
     * this method returns identity object only if the name of guven identity is contained
     * in other identity roles.
     *
     * NOTE: To get all identities registered with security management use getIdentities method.
     *
     * @param session - session object
     * @throws RemoteCallException - if session object is incorrect
     * @throws SecurityException - if session does not have Role.OWNER role upon name
     */
    public Identity getIdentity(Object session, String name) throws RemoteCallException;

    /**
     * Returns all identies registered with security management.
     * Calling process must have Role.OWNER role upon the whole repository.
     *
     * @throws RemoteCallException - if given session object is incorrect.
     * @throws com.ixnovia.security.SecurityException - if calling process does not have Role.OWNER role.
     */
    public Identity[] getIdentities(Object session) throws RemoteCallException, com.ixnovia.security.SecurityException;

    /**
     * Returns true if such user has already been registered.
     */
    public boolean identityExists(Object session, String name) throws RemoteCallException;

    /**
     * Sets the password for this identity.
     * If and only if such identity does not
     * have password and if user logged with supplied session
     * is an owner of this repository the password operation
     * is allowed for callee identity.
     */
    public void setPassword(Object session, String password) throws RemoteCallException;

    /**
     * Returns true if current user identified with given session
     * is allowed to perform given activity.
     * @param session - session object
     * @param activity the activity to check the permission.
     */
    public boolean activityAllowed(Object session, Activity activity) throws RemoteCallException;

    /**
     * Sets an identity specific property.
     */
    public void setIdentitySpecificProperty(Object session, String name, String value) throws RemoteCallException;

    /**
     * Sets an identity specific properties.
     */
    public void setIdentitySpecificProperties(Object session, Properties prop) throws RemoteCallException;

    /////////////////////////////////////////////
    // methods related to RoleFactory interface
    public Role newRoleInstance(Object session, String roleName) throws RemoteCallException;
    /**
     * Takes an array of role names; presumably one Role is returned per name.
     */
    public Role[] newRoleInstances(Object session, String[] roleName) throws RemoteCallException;
    public Role getNoneButMeRole(Object session) throws RemoteCallException;
    public Role getAllRole(Object session) throws RemoteCallException;
	/**
	 * Returns the default Role for the given session.
	 */
	public Role getDefaultRole(Object session) throws RemoteCallException;
    /**
     * Tells whether a role of this name exists.
     */
    public boolean roleExists(Object session, String roleName) throws RemoteCallException;

    //////////////////////////////////////////
    // methods related to Context interface
    public Object createMemento(Object session) throws RemoteCallException;
    /**
     * Restores state taken by createMemento. The argument should be an object that createMemento
     * returned.
     */
    public void setMemento(Object session, Object memento) throws RemoteCallException;

    ///////////////////////////////////////////////////////////////////////////////////
    // Repository specific part
    //
    // The following API is specific for Repository service object. It extends
    // the Repository service with transitional behavior, which is specified as
    // a registered model for interpretation.
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the ID of the active state machine model associated with the service.<p>
     * Invoker process must have Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public String getStateMachineModelID(Object session) throws RemoteCallException;

    /**
     * Sets the the active state machine model for the service. Removes any previous state machine
     * information to avoid state conflict.<p>
     * Invoker process must have Role.WRITER role.
     *
     * @param session - session object
     * @param id the id of the registered state machine model
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.WRITER role
     */
    public void setStateMachineModelID(Object session, String id) throws RemoteCallException;

    /**
     * Returns the state condition object descriping the state the current service is in.<p>
     * Invoker process must have Role.READER role.
     * If no active or current state available, {@link com.ixnovia.repository.DefaultStateCondition#SNIA}
     * is returned.
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public StateCondition getStateCondition(Object session) throws RemoteCallException;

    /**
     * Returns the set of available state machine model IDs.
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     */
    public Set getAvailableStateMachineModels(Object session) throws RemoteCallException;

    /**
     * Returns an ownerRole. For protected resources, a non-null
     * role is required to be associated with the resourse.
     * <p>
     * This method may have side effects as to make available particular
     * ownerRoles only in particular states.<p>
     *
     * Invoker process must have Role.READER role.
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public Role getOwnerRole(Object session, StateCondition condition) throws RemoteCallException;

    /**
     * Sets the total state machine for the protected service. The method removes
     * any previous state information to avoid conflicts.<p>
     * When this method invoked, the ID associated with this service is
     * set to "internal definition".<p>
     *
     * An object must have at least {@link Role#READER} role to make this request.
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public void setStateMachine(Object session, StateMachine machine) throws RemoteCallException;

    /**
     * Returns the state machine currently associated with this service.<p>
     *
     * @param session - session object
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public StateMachine getStateMachine(Object session) throws RemoteCallException;

    /**
     * Sets the guard for current service. The guard methods always
     * check if the session has an respective access. If access allowed,
     * it passes control to given activity guard, which in turn may
     * also check validity of the method itself and may throw different
     * security exceptions.
     *
     * @throws RemoteCallException - if remote call fails for any reason
     *                             - if calling process does not have Role.READER role
     */
    public void setActivityGuard(Object session, ActivityGuard guard) throws RemoteCallException;

    /**
     * Set security management strategy for protected activity in given context.
     *
     * This operation is available for Role.OWNER.
     *
     * @param session - session object
     * @param activity the protected activity
     * @param strategy the security management strategy
     * @param context the condition under which activity is protected
     */
    public void setStrategy(Object session, Activity activity, int strategy, StateCondition context) throws RemoteCallException;

    /**
     * Return the strategy for protected activity in given context.
     */
    public int getStrategy(Object session, Activity activity, StateCondition context) throws RemoteCallException;

    /**
     * Register assertion that is true when sessionContext assertions and statemachine's idle state are true.
     */
    public void registerCondition(Object session, StateCondition assertion, int priority, boolean exclusion) throws RemoteCallException;

    /**
     * Returns the registered condition of given name.
     */
    public PriorityCondition getCondition(Object session, String condition) throws RemoteCallException;

    /**
     * Returns all conditions that satisfy given filter.
     */
    public PriorityCondition[] getConditions(Object session, String filter) throws RemoteCallException;

    /**
     * Register the formal model for the object. If activity of this name is already registered,
     * then it is assumed that client tries to modify the model and the previous model attached
     * to the activity is overriden by given model.
     *
     */
    public void registerFormalActivity(Object session, String name, String description, String model) throws RemoteCallException;

    /**
     * Register the script for activity.
     *
     * If scriptName param is null, then it is considered that activity represents the
     * domain-independent up-call, e.g. the domain-dependent program must implement
     * the activity as callback interface as it is the framework or portal.
     *
     * @param scriptURL the URL to the repository document.
     */
    public void registerExecutableActivity(Object session, String name, String description, String scriptName, DocumentLink scriptURL) throws RemoteCallException;

    /**
     * Register transition activity in the system. This activity represents not direct user activity, but
     * rather atomic transformation of the system. This type of activity can be registered only for repository
     * service.
     */
    public void registerTransitionActivity(Object session, String name, String description, String scriptName, DocumentLink scriptURL, StateCondition context) throws RemoteCallException;

    /**
     * Unregisters the activity.
     *
     * Invoker process must have Role.OWNER role for transition activities.
     */
    public void unregisterActivity(Object session, String name) throws RemoteCallException;

    /**
     * Returns all registered activities.
     *
     */
    public Set getRegisteredActivities(Object session) throws RemoteCallException;

    /**
     * Register formal state machine model.
     *
     * @param name the name of the model.
     * @see {@link DocumentLink}
     * @see {@link com.ixnovia.model.StateMachine}
     * @see {@link com.ixnovia.statemachine.ParserFactoryWrapper}
     */
    public void registerFormalStateMachineModel(Object session, String name) throws RemoteCallException;

    /**
     * Registers external state machine model.
     * @param name the name under which model is registered.
     * @param modelURL the document link to the model file.
     */
    public void registerExternalStateMachineModel(Object session, String name, DocumentLink modelURL) throws RemoteCallException;

    /**
     * Unregisters state machine model by given name.
     * @param session
     * @param name
     * @throws RemoteCallException
     */
    public void unregisterStateMachineModel(Object session, String name) throws RemoteCallException;

    /**
     * Returns state machine model.
     * @param session
     * @param name
     * @return
     * @throws RemoteCallException
     */
    public com.ixnovia.model.StateMachine getStateMachineModel(Object session, String name) throws RemoteCallException;
}
