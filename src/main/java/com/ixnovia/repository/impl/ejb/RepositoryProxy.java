/*
 * Remote EJB interface through which the stubs reach the repository server. Each operation takes a
 * DocumentSessionMemento naming its document and session, and each may fail with RemoteException.
 * The interface covers navigation and creation, content and streams, activities and their
 * versions, state machine conditions and strategies, role and user administration, and login.
 * Results that identify documents come back as mementos, which the client turns into stubs.
 * Because RemoteException extends IOException, callers that already handle IOException also handle
 * transport failures.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBObject;

public interface RepositoryProxy extends EJBObject {

	/**
	 * JNDI lookup name for the bean.
	 */
	public final static String REPOSITORY_PROXY_JNDI_NAME = "RepositoryProxy";

	/**
	 * Takes a memento and answers with the memento of the root folder.
	 */
	public DocumentSessionMemento getRootFolder(DocumentSessionMemento mem) throws RemoteException;

	/**
	 * Overload that takes a parent path; the folder stub uses the one-argument form.
	 */
	public DocumentSessionMemento[] getDocuments(DocumentSessionMemento mem, String parentPath) throws RemoteException, IOException;

	/**
	 * The handler stub always passes the root memento here and reads a null answer as no match.
	 */
	public DocumentSessionMemento getDocumentById(DocumentSessionMemento mem, Object id) throws RemoteException, NoSuchActiveException, IOException;

	public String getName(DocumentSessionMemento mem) throws RemoteException;

	public void setName(DocumentSessionMemento mem, String name) throws RemoteException, IOException;

	public Long getSize(DocumentSessionMemento mem) throws RemoteException;

	public String getPath(DocumentSessionMemento mem) throws RemoteException;

	/**
	 * The document stub reads a null memento as having no parent.
	 */
	public DocumentSessionMemento getParent(DocumentSessionMemento mem) throws RemoteException, IOException;

	public String getURL(DocumentSessionMemento mem) throws RemoteException;

	public String getContentType(DocumentSessionMemento mem) throws RemoteException;

	public RemoteInputStream getInputStream(DocumentSessionMemento mem) throws RemoteException, IOException;

	/**
	 * The document stub calls setDocument on the returned stream before handing it out.
	 */
	public RemoteOutputStream getOutputStream(DocumentSessionMemento mem) throws RemoteException, IOException;

	/**
	 * RepositoryDocumentStub.getOutputStream(boolean) passes its append flag through unchanged.
	 */
	public RemoteOutputStream getOutputStream(DocumentSessionMemento mem, boolean append) throws RemoteException, IOException;

	public Date getModificationDate(DocumentSessionMemento mem) throws RemoteException;

	public DocumentSessionMemento[] getDocuments(DocumentSessionMemento mem) throws RemoteException, IOException;

	/**
	 * The folder stub returns a null answer as null rather than raising an error.
	 */
	public DocumentSessionMemento getDocument(DocumentSessionMemento mem, String relativePath) throws RemoteException, IOException;

	public void deleteDocuments(DocumentSessionMemento mem) throws RemoteException, IOException;

	/**
	 * The entry is named by its id, which the document stub takes from its memento.
	 */
	public void deleteDocument(DocumentSessionMemento mem, Object id) throws RemoteException, NoSuchActiveException, IOException;

	public void flushStream(DocumentSessionMemento mem, RemoteOutputStream rous) throws RemoteException, IOException;

	/**
	 * Overload that takes a context map; the stubs use the one-argument form.
	 */
	public Set getActivities(DocumentSessionMemento mem, Map ctx) throws RemoteException;

	/**
	 * version is null when the client has picked no version for this activity.
	 */
	public Activity getActivity(DocumentSessionMemento mem, String activityId, String version) throws RemoteException;

	public boolean activityAllowed(DocumentSessionMemento mem, Activity activity) throws RemoteException;

	/**
	 * Takes a handler name, a method name, parameter types, parameter values and a context array,
	 * and returns the result as Object.
	 */
	public Object invokeMethodOfActivity(DocumentSessionMemento mem, String handler, String method, Class[] types, Object[] params, Object[] context) throws RemoteException;

	public Metadata[] getActivityVersions(DocumentSessionMemento mem, String activityId) throws RemoteException;

	/**
	 * Returns the memento of the link's target; the document stub sets it on a new configuration
	 * for an EJBLinkHandler.
	 */
	public DocumentSessionMemento resolveAsLink(DocumentSessionMemento mem) throws RemoteException;

	/**
	 * Like every argument of this interface, the configuration must be serializable or remote to
	 * be sent.
	 */
	public DocumentSessionMemento create(DocumentSessionMemento mem, RepositoryDocumentConfiguration config) throws RemoteException;

	public DocumentSessionMemento createDocument(DocumentSessionMemento mem, String relativePath) throws RemoteException, IOException;

	/**
	 * Returns the new entry's memento; the folder stub casts the resulting stub to a folder.
	 */
	public DocumentSessionMemento createFolder(DocumentSessionMemento mem, String relativePath) throws RemoteException, IOException;

	/***
	 * Get all activities of this model.
	 *
	 * @returns set of Activity's IDs.
	 */
	public Set getActivities(DocumentSessionMemento mem) throws RemoteException;

	public void addActivity(DocumentSessionMemento mem, String StringId) throws RemoteException, NoSuchActivityException;

	public void removeActivity(DocumentSessionMemento mem, String activityId) throws RemoteException, NoSuchActivityException;

	/**
	 * The guard object travels as an argument, so it must follow RMI argument rules.
	 */
	public void setActivityGuard(DocumentSessionMemento mem, ActivityGuard guard) throws RemoteException;

	public boolean isActivityEnabled(DocumentSessionMemento mem, String activityId, String condition) throws RemoteException, NoSuchStateCondition, NoSuchActivityException;

	public void enableActivity(DocumentSessionMemento mem, String activityId, String condition, boolean value) throws RemoteException, NoSuchStateCondition, NoSuchActivityException;

	public StateMachine getStateMachineModel(DocumentSessionMemento mem) throws RemoteException;

	/**
	 * The model is chosen by id only, and the StateMachine itself is read back through
	 * getStateMachineModel.
	 */
	public void setStateMachineModel(DocumentSessionMemento mem, String Id) throws RemoteException, StateMachineException, NoSuchModelExeption;

	/***
	 * Gets sets of all conditions.
	 */
	public Set getConditions(DocumentSessionMemento mem) throws RemoteException;

	public void addCondition(DocumentSessionMemento mem, PriorityCondition cond) throws RemoteException;

	public void removeCondition(DocumentSessionMemento mem, String name) throws RemoteException, NoSuchStateCondition;

	public PriorityCondition getCondition(DocumentSessionMemento mem, String name) throws RemoteException, NoSuchStateCondition;

	public void setStrategy(DocumentSessionMemento mem, String condition, int strategy, String activityId) throws RemoteException, NoSuchStateCondition;

	public int getStrategy(DocumentSessionMemento mem, String condition, String activityId) throws RemoteException, NoSuchStateCondition;

	/***
	 * Gets owner role of this condition.
	 *
	 * @returns role
	 * @throws NoSuchStateCondition
	 */
	public String getOwnerRole(DocumentSessionMemento mem, String condition) throws RemoteException, NoSuchStateCondition;

	/**
	 * Overload without a condition; the document stub resolves its answer as a role name through
	 * the role factory.
	 */
	public String getOwnerRole(DocumentSessionMemento mem) throws RemoteException;

	/***
	 * Associates a Role with an Activity registered to a condition.
	 *
	 * @param activityId ID of Activity registered to <code>condition</code>.
	 */
	public void associateRole(DocumentSessionMemento mem, String condition, String activityId, String roleId) throws RemoteException, NoSuchStateCondition, NoSuchActivityException;

	public void dissociateRole(DocumentSessionMemento mem, String condition, String activityId, String roleId) throws RemoteException, NoSuchStateCondition, NoSuchActivityException;

	public Set getRoles(DocumentSessionMemento mem, String condition, String activityId) throws RemoteException, NoSuchStateCondition, NoSuchActivityException;

	public void setOwnerRole(DocumentSessionMemento mem, String stateName, String roleName) throws RemoteException, NoSuchStateCondition;

	/***
	 * Check if this role is an administrator role.
	 *
	 * @returns: true if this Role is administrator, false otherwise.
	 */
	public boolean isAdminRole(DocumentSessionMemento mem, String roleName) throws RemoteException, NoSuchRoleException;

	public Set getAllRoles(DocumentSessionMemento mem) throws RemoteException;

	/***
	 * @returns Set of supervised Roles.
	 */
	public Set getSupervisedRoles(DocumentSessionMemento mem, String roleName) throws RemoteException, NoSuchRoleException;

	public abstract Set getUsers(DocumentSessionMemento mem) throws RemoteException;

	public abstract boolean userExists(DocumentSessionMemento mem, String id) throws RemoteException;

	public abstract String getDefaultRole(DocumentSessionMemento mem, String id) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	public Set getUserRoles(DocumentSessionMemento mem, String userId) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	/**
	 * The password is sent as raw bytes.
	 */
	public abstract void setPassword(DocumentSessionMemento mem, String id, byte[] password) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	public abstract Properties getProperties(DocumentSessionMemento mem, String subjId) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	public abstract void setProperties(DocumentSessionMemento mem, String subjId, Properties properties) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	public abstract void removeConditions(DocumentSessionMemento mem) throws RemoteException;

	public abstract Stamp getStamp(DocumentSessionMemento mem) throws RemoteException;

	/**
	 * Listeners are sent as arguments, so they must follow RMI argument rules as well.
	 */
	public abstract void addMachineListener(DocumentSessionMemento mem, StateMachineListener l) throws RemoteException;

	public abstract void removeMachineListener(DocumentSessionMemento mem, StateMachineListener l) throws RemoteException;

	/**
	 * Overload without a version; unlike the three-argument form, it declares
	 * NoSuchActivityException.
	 */
	public abstract Activity getActivity(DocumentSessionMemento mem, java.lang.String activityId) throws RemoteException, com.ixnovia.active.NoSuchActivityException;

	public abstract boolean hasActivity(DocumentSessionMemento mem, java.lang.String activityId) throws RemoteException;

	public abstract DocumentSessionMemento login(DocumentSessionMemento mem, java.lang.String subjId) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	/**
	 * Login form that also takes credentials; like the form above, it answers with a memento.
	 */
	public abstract DocumentSessionMemento login(DocumentSessionMemento mem, java.lang.String subjId, byte[] credentials) throws RemoteException, com.ixnovia.security.impl.NoSuchUserException;

	/**
	 * The folder stub reads a null answer as no child of that name.
	 */
	public abstract DocumentSessionMemento getChild(DocumentSessionMemento mem, String name) throws RemoteException, IOException;

	/**
	 * The handler stub calls this with the root memento and caches the result.
	 */
	public abstract Object getUUID(DocumentSessionMemento mem) throws RemoteException;

	public abstract void resetStateMachine(DocumentSessionMemento mem) throws RemoteException;

}
