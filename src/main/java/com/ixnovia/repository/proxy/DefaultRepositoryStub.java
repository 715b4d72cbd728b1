package com.ixnovia.repository.proxy;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.messaging.CallSession;
import com.ixnovia.marshalling.messaging.RemoteCallException;
import com.ixnovia.marshalling.messaging.RemoteCallFactory;
import com.ixnovia.marshalling.messaging.Sender;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.StateCondition;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.Identity;
import com.ixnovia.security.Role;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultRepositoryStub extends AbstractMarshalledObject implements RepositoryProxy,Serializable, CallSession {
	/**
	 * Transient, so Java serialization skips it and readObject rebuilds it from the URI. Every
	 * remote method and every CallSession method goes through this field.
	 */
	private transient RepositoryProxy proxy;
	/**
	 * The stub's identity: equals, hashCode, toString, getProxyURI and both serialized forms use
	 * only this value.
	 */
	private final URI uri;


	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// Restores the non-transient fields, uri among them, before reading the extra URI that
		// writeObject appended; these reads must follow writeObject's order.
		ois.defaultReadObject();
		URI uri=(URI)ois.readObject();
		// After deserialization the proxy is a second stub built from the same URI, so calls pass
		// through that stub to a factory proxy it makes itself. An IOException while building it
		// aborts deserialization.
		proxy=new DefaultRepositoryStub(uri);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// uri is already in the default form; this extra copy is the one readObject reads back to
		// build the proxy.
		oos.writeObject(this.uri);
	}

	/**
	 * The URI must be in a form readable by the java.net.URI - class (see the API doc of this class).
	 * @param uri
	 * @throws IOException 
	 */

	public DefaultRepositoryStub(URI uri) throws IOException {
		this.uri=uri;
		// The factory may throw IOException, which propagates to the caller. The proxy must
		// implement RepositoryProxy for this cast, and CallSession for the casts in close and the
		// CallSession methods.
		this.proxy=(RepositoryProxy)RemoteCallFactory.newInstance().newProxy(RepositoryProxy.class,uri);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#format()
	 */
	public void format(Object stubSessionMemento) throws RemoteCallException {
		// Like every forwarding method below, this passes the memento unchanged. The stub keeps no
		// session state, so whatever the memento identifies is settled on the proxy's side, and a
		// RemoteCallException from the proxy reaches the caller as is.
		proxy.format(stubSessionMemento);
	}


	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#close()
	 */
	public void close(Object stubSessionMemento) throws RemoteCallException {
		proxy.close(stubSessionMemento);
		// The call session is stopped only after the remote close returns normally; if close
		// throws, stopCallSession is not reached.
		try {
			((CallSession)proxy).stopCallSession();
		} catch(IOException e) {
			// The IOException is logged, then rethrown as a RemoteCallException that carries only
			// its message text.
			Log.err(e);
			throw new RemoteCallException(e.getMessage());
		}
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getRootFolder()
	 */
	public RepositoryFolder getRootFolder(Object stubSessionMemento) throws RemoteCallException {
		// Results come straight from the proxy and the stub caches nothing, so each call goes to
		// the proxy again.
		return proxy.getRootFolder(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getDocuments(java.lang.String)
	 */
	public RepositoryDocument[] getDocuments(Object stubSessionMemento,String path) throws RemoteCallException {
		// Takes a path, unlike the getDocuments further down, which has only the memento.
		return proxy.getDocuments(stubSessionMemento,path);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getDocumentById(java.lang.Object)
	 */
	public RepositoryDocument getDocumentById(Object stubSessionMemento,Object id) throws RemoteCallException {
		// The id is any Object; the stub forwards it without checking its type.
		return proxy.getDocumentById(stubSessionMemento,id);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getName()
	 */
	public String getName(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getName(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.proxy.RepositoryProxy#resolveAsLink()
	 */
	public DocumentLink resolveAsLink(Object stubSessionMemento) throws RemoteCallException {
		return proxy.resolveAsLink(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.proxy.RepositoryProxy#createLink()
	 */
	public DocumentLink createLink(Object stubSessionMemento) throws RemoteCallException {
		return proxy.createLink(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setName(java.lang.String)
	 */
	public void setName(Object stubSessionMemento,String name) throws RemoteCallException {
		// Setting the name goes to the proxy at once; getName above also asks the proxy, since
		// nothing is kept in the stub.
		proxy.setName(stubSessionMemento,name);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getBaseURL()
	 */
	public String getBaseURL(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getBaseURL(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setBaseURL(java.lang.String)
	 */
	public void setBaseURL(Object stubSessionMemento,String url) throws RemoteCallException {
		proxy.setBaseURL(stubSessionMemento,url);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getSize()
	 */
	public Long getSize(Object stubSessionMemento) throws RemoteCallException {
		// Size comes back as a Long rather than a long, and hasFeature below as a Boolean, so
		// these values reach the caller as object references from the proxy.
		return proxy.getSize(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#hasFeature(java.lang.String)
	 */
	public Boolean hasFeature(Object stubSessionMemento,String feature) throws RemoteCallException {
		return proxy.hasFeature(stubSessionMemento,feature);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(Object stubSessionMemento,String key, Object value) throws RemoteCallException {
		// Key and value go to the proxy as given; the stub does not check the value's type.
		proxy.setProperty(stubSessionMemento,key,value);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getProperty(java.lang.String)
	 */
	public Object getProperty(Object stubSessionMemento,String key) throws RemoteCallException {
		return proxy.getProperty(stubSessionMemento,key);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getPath()
	 */
	public String getPath(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getPath(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getParent()
	 */
	public RepositoryFolder getParent(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getParent(stubSessionMemento);
	}

	/**
	 * @see com.ixnovia.repository.RepositoryDocument#getProxyURI()
	 */
	public URI getProxyURI() throws RemoteCallException {
		// Answered locally from the stored URI, with no call to the proxy and no memento argument.
		return uri;
	}
	/**
	 * @see com.ixnovia.repository.RepositoryDocument#getURL()
	 */
	public URL getURL(Object stubSessionMemento) throws RemoteCallException {
		// Unlike getProxyURI, this asks the proxy, and it returns a URL rather than a URI.
		return proxy.getURL(stubSessionMemento);
	}
	
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getContentType()
	 */
	public String getContentType(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getContentType(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getInputStream()
	 */
	public InputStream getInputStream(Object stubSessionMemento) throws RemoteCallException {
		// The stream is the proxy's: the stub neither opens, wraps nor closes it, so closing it is
		// up to the caller.
		return proxy.getInputStream(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getOutputStream()
	 */
	public OutputStream getOutputStream(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getOutputStream(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getOutputStream(boolean)
	 */
	public OutputStream getOutputStream(Object stubSessionMemento,boolean append) throws RemoteCallException {
		// This overload forwards the append flag unchanged; the memento-only version above passes
		// none.
		return proxy.getOutputStream(stubSessionMemento,append);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getDOMDocument()
	 */
	public Document getDOMDocument(Object stubSessionMemento) throws RemoteCallException {
		// The DOM Document is whatever object the proxy returns; the stub neither parses nor
		// changes it.
		return proxy.getDOMDocument(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#parse(org.xml.sax.helpers.DefaultHandler)
	 */
	public void parse(Object stubSessionMemento,DefaultHandler handler) throws RemoteCallException {
		// The handler object itself is passed to the proxy; the stub does no parsing of its own.
		proxy.parse(stubSessionMemento,handler);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getBytes()
	 */
	public byte[] getBytes(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getBytes(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getModificationDate()
	 */
	public Date getModificationDate(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getModificationDate(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getDocuments()
	 */
	public RepositoryDocument[] getDocuments(Object stubSessionMemento) throws RemoteCallException {
		// Memento-only overload of getDocuments; the version that takes a path is near the top of
		// the class.
		return proxy.getDocuments(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getDocument(java.lang.String)
	 */
	public RepositoryDocument getDocument(Object stubSessionMemento,String relativePath) throws RemoteCallException {
		return proxy.getDocument(stubSessionMemento,relativePath);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#deleteDocuments()
	 */
	public void deleteDocuments(Object stubSessionMemento) throws RemoteCallException {
		// Forwarded with no argument but the memento; which documents go is decided on the proxy's
		// side.
		proxy.deleteDocuments(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#createDocument(java.lang.String)
	 */
	public RepositoryDocument createDocument(Object stubSessionMemento,String relativePath) throws RemoteCallException {
		return proxy.createDocument(stubSessionMemento,relativePath);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#createFolder(java.lang.String)
	 */
	public RepositoryFolder createFolder(Object stubSessionMemento,String relativePath) throws RemoteCallException {
		return proxy.createFolder(stubSessionMemento,relativePath);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#deleteDocument(com.ixnovia.repository.RepositoryDocument)
	 */
	public void deleteDocument(Object stubSessionMemento,RepositoryDocument doc) throws RemoteCallException {
		// The document to delete is handed over as an object reference, unlike createDocument and
		// createFolder above, which take a relative path string.
		proxy.deleteDocument(stubSessionMemento,doc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getRoles(com.ixnovia.active.Activity, com.ixnovia.model.StateCondition)
	 */
	public Set getRoles(Object stubSessionMemento,Activity activity, StateCondition sc) throws RemoteCallException {
		// Returned as a raw Set; this signature does not fix the element types.
		return proxy.getRoles(stubSessionMemento,activity, sc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getActivities()
	 */
	public Set getActivities(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getActivities(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getActivity(java.lang.String)
	 */
	public Activity getActivity(Object stubSessionMemento,String actId) throws RemoteCallException {
		return proxy.getActivity(stubSessionMemento,actId);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getOwnerRole()
	 */
	public Role getOwnerRole(Object stubSessionMemento) throws RemoteCallException {
		// Overload without a StateCondition; the version that takes a StateCondition is forwarded
		// separately below.
		return proxy.getOwnerRole(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#associateRole(com.ixnovia.security.Role, com.ixnovia.active.Activity, com.ixnovia.model.StateCondition)
	 */
	public void associateRole(Object stubSessionMemento,Role role, Activity activity, StateCondition sc) throws RemoteCallException {
		// associateRole and dissociateRole below take the same three arguments, role, activity and
		// StateCondition, in the same order.
		proxy.associateRole(stubSessionMemento,role, activity, sc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#dissociateRole(com.ixnovia.security.Role, com.ixnovia.active.Activity, com.ixnovia.model.StateCondition)
	 */
	public void dissociateRole(Object stubSessionMemento,Role role, Activity activity, StateCondition sc) throws RemoteCallException {
		proxy.dissociateRole(stubSessionMemento,role, activity, sc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#setOwnerRole(com.ixnovia.security.Role, com.ixnovia.model.StateCondition)
	 */
	public void setOwnerRole(Object stubSessionMemento,Role role, StateCondition sc) throws RemoteCallException {
		// setOwnerRole takes a StateCondition, matching the two-argument getOwnerRole further
		// down.
		proxy.setOwnerRole(stubSessionMemento,role, sc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getStateMachineModelID()
	 */
	public String getStateMachineModelID(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getStateMachineModelID(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getAvailableStateMachineModels()
	 */
	public Set getAvailableStateMachineModels(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getAvailableStateMachineModels(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getStateCondition()
	 */
	public StateCondition getStateCondition(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getStateCondition(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getOwnerRole(com.ixnovia.model.StateCondition)
	 */
	public Role getOwnerRole(Object stubSessionMemento, StateCondition sc) throws RemoteCallException {
		// Two-argument getOwnerRole; it stays separate from the memento-only overload so each
		// reaches the proxy with its own argument list.
		return proxy.getOwnerRole(stubSessionMemento,sc);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setStateMachine(com.ixnovia.statemachine.StateMachine)
	 */
	public void setStateMachine(Object stubSessionMemento, StateMachine sm) throws RemoteCallException {
		// This StateMachine is the imported com.ixnovia.statemachine.StateMachine, not the
		// com.ixnovia.model.StateMachine returned by getStateMachineModel further down.
		proxy.setStateMachine(stubSessionMemento,sm);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#getStateMachine()
	 */
	public StateMachine getStateMachine(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getStateMachine(stubSessionMemento);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setActivityGuard(com.ixnovia.active.ActivityGuard)
	 */
	public void setActivityGuard(Object stubSessionMemento, ActivityGuard ag) throws RemoteCallException {
		proxy.setActivityGuard(stubSessionMemento, ag);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#setStrategy(com.ixnovia.active.Activity, int, com.ixnovia.model.StateCondition)
	 */
	public void setStrategy(Object stubSessionMemento, Activity activity, int strategy, StateCondition sc) throws RemoteCallException {
		// The strategy is a plain int handed over without a range check; its meaning is set on the
		// proxy's side.
		proxy.setStrategy(stubSessionMemento,activity,strategy,sc);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getStrategy(com.ixnovia.active.Activity, com.ixnovia.model.StateCondition)
	 */
	public int getStrategy(Object stubSessionMemento, Activity activity, StateCondition sc) throws RemoteCallException {
		// getStrategy takes the same activity and StateCondition as setStrategy, without the int.
		return proxy.getStrategy(stubSessionMemento,activity,sc);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#registerCondition(com.ixnovia.model.StateCondition, int, boolean)
	 */
	public void registerCondition(Object stubSessionMemento, StateCondition condition, int priority, boolean makePublic) throws RemoteCallException {
		// Priority and the public flag are forwarded as given. getCondition and getConditions
		// below take an alias and a state machine model ID.
		proxy.registerCondition(stubSessionMemento,condition,priority,makePublic);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getCondition(java.lang.String)
	 */
	public PriorityCondition getCondition(Object stubSessionMemento, String conditionAlias) throws RemoteCallException {
		return proxy.getCondition(stubSessionMemento,conditionAlias);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.security.RoleSensitiveObject#getConditions(java.lang.String)
	 */
	public PriorityCondition[] getConditions(Object stubSessionMemento, String stateMachineModelId) throws RemoteCallException {
		return proxy.getConditions(stubSessionMemento, stateMachineModelId);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryDocument#setStateMachineModelID(java.lang.String)
	 */
	public void setStateMachineModelID(Object stubSessionMemento,
			String stateMachineModelID) throws RemoteCallException {
		// The model ID is forwarded as given; nothing here checks that it names a registered
		// model.
		proxy.setStateMachineModelID(stubSessionMemento,stateMachineModelID);
	}


	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#login(java.lang.String)
	 */
	public Object login(Object stubSessionMemento,String loginID) throws RemoteCallException {
		// First of three login overloads, with only a login ID; the others add a password and then
		// a role. Each returns the proxy's Object result unchanged.
		return proxy.login(stubSessionMemento,loginID);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#login(java.lang.String, java.lang.String)
	 */
	public Object login(Object stubSessionMemento,String loginID, String password) throws RemoteCallException {
		return proxy.login(stubSessionMemento,loginID,password);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#login(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Object login(Object stubSessionMemento,String loginID, String password, String loginRole) throws RemoteCallException {
		return proxy.login(stubSessionMemento,loginID, password, loginRole);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#logout()
	 */
	public void logout(Object stubSessionMemento) throws RemoteCallException {
		proxy.logout(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getIdentity()
	 */
	public Identity getIdentity(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getIdentity(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getIdentity(java.lang.String)
	 */
	public Identity getIdentity(Object stubSessionMemento,String id) throws RemoteCallException {
		// Looks up an identity by ID; the memento-only overload above takes no ID.
		return proxy.getIdentity(stubSessionMemento,id);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getIdentities()
	 */
	public Identity[] getIdentities(Object stubSessionMemento) throws RemoteCallException, com.ixnovia.security.SecurityException {
		// The only forwarding method here that also declares
		// com.ixnovia.security.SecurityException, which passes through from the proxy.
		return proxy.getIdentities(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#identityExists(java.lang.String)
	 */
	public boolean identityExists(Object stubSessionMemento,String identityName) throws RemoteCallException {
		return proxy.identityExists(stubSessionMemento,identityName);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#setIdentitySpecificProperty(java.lang.String, java.lang.String)
	 */
	public void setIdentitySpecificProperty(Object stubSessionMemento,String key, String value) throws RemoteCallException {
		proxy.setIdentitySpecificProperty(stubSessionMemento,key,value);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#setIdentitySpecificProperties(java.util.Properties)
	 */
	public void setIdentitySpecificProperties(Object stubSessionMemento,Properties props) throws RemoteCallException {
		// Takes a whole Properties object, where setIdentitySpecificProperty above takes one key
		// and value pair.
		proxy.setIdentitySpecificProperties(stubSessionMemento,props);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#setPassword(java.lang.String)
	 */
	public void setPassword(Object stubSessionMemento,String password) throws RemoteCallException {
		proxy.setPassword(stubSessionMemento,password);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#activityAllowed(com.ixnovia.active.Activity)
	 */
	public boolean activityAllowed(Object stubSessionMemento,Activity activity) throws RemoteCallException {
		// The activity object is passed to the proxy, which gives the answer; the stub checks
		// nothing locally.
		return proxy.activityAllowed(stubSessionMemento,activity);
	}


	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#newRoleInstance(java.lang.String)
	 */
	public Role newRoleInstance(Object stubSessionMemento,String role_id) throws RemoteCallException {
		// Single-ID form; newRoleInstances below takes an array of IDs and returns an array of
		// roles from the proxy.
		return proxy.newRoleInstance(stubSessionMemento,role_id);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#newRoleInstances(java.lang.String[])
	 */
	public Role[] newRoleInstances(Object stubSessionMemento,String[] role_ids) throws RemoteCallException {
		return proxy.newRoleInstances(stubSessionMemento,role_ids);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getNoneButMeRole()
	 */
	public Role getNoneButMeRole(Object stubSessionMemento) throws RemoteCallException {
		// getNoneButMeRole, getAllRole and getDefaultRole each take only the memento and return
		// the proxy's Role.
		return proxy.getNoneButMeRole(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getAllRole()
	 */
	public Role getAllRole(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getAllRole(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getDefaultRole()
	 */
	public Role getDefaultRole(Object stubSessionMemento) throws RemoteCallException {
		return proxy.getDefaultRole(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#roleExists(java.lang.String)
	 */
	public boolean roleExists(Object stubSessionMemento,String role_id) throws RemoteCallException {
		return proxy.roleExists(stubSessionMemento,role_id);
	}


	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#createMemento()
	 */
	public Object createMemento(Object stubSessionMemento) throws RemoteCallException {
		// createMemento returns a plain Object and setMemento takes one back; the stub passes both
		// unchanged and gives them no meaning.
		return proxy.createMemento(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#setMemento(java.lang.Object)
	 */
	public void setMemento(Object stubSessionMemento,Object memento) throws RemoteCallException {
		proxy.setMemento(stubSessionMemento,memento);
	}


	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#registerFormalActivity(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void registerFormalActivity(Object stubSessionMemento, String activity_id, String name, String description) throws RemoteCallException {
		// Formal, executable and transition activities are registered through three separate
		// calls. Each adds one more argument, the DocumentLink and then the target StateCondition,
		// and all are forwarded unchanged.
		proxy.registerFormalActivity(stubSessionMemento,activity_id,name,description);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#registerExecutableActivity(java.lang.String, java.lang.String, java.lang.String, com.ixnovia.repository.DocumentLink)
	 */
	public void registerExecutableActivity(Object stubSessionMemento, String activity_id, String name, String description, DocumentLink execLink) throws RemoteCallException {
		proxy.registerExecutableActivity(stubSessionMemento,activity_id,name,description,execLink);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#registerTransitionActivity(java.lang.String, java.lang.String, java.lang.String, com.ixnovia.repository.DocumentLink, com.ixnovia.model.StateCondition)
	 */
	public void registerTransitionActivity(Object stubSessionMemento, String activity_id, String name, String description, DocumentLink execLink, StateCondition targetStateCondition) throws RemoteCallException {
		proxy.registerTransitionActivity(stubSessionMemento,activity_id,name,description,execLink,targetStateCondition);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#unregisterActivity(java.lang.String)
	 */
	public void unregisterActivity(Object stubSessionMemento, String activity_id) throws RemoteCallException {
		proxy.unregisterActivity(stubSessionMemento,activity_id);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getRegisteredActivities()
	 */
	public Set getRegisteredActivities(Object stubSessionMemento) throws RemoteCallException {
		// A raw Set from the proxy, like getRoles and getActivities.
		return proxy.getRegisteredActivities(stubSessionMemento);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#registerFormalStateMachineModel(java.lang.String)
	 */
	public void registerFormalStateMachineModel(Object stubSessionMemento, String stateMachineModelID) throws RemoteCallException {
		// A state machine model is registered either formally by ID or, below, with a DocumentLink
		// to an external model document.
		proxy.registerFormalStateMachineModel(stubSessionMemento,stateMachineModelID);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#registerExternalStateMachineModel(java.lang.String, com.ixnovia.repository.DocumentLink)
	 */
	public void registerExternalStateMachineModel(Object stubSessionMemento, String stateMachineModelID, DocumentLink modelDocument) throws RemoteCallException {
		// The DocumentLink points to the model document; registering and unregistering models both
		// go by stateMachineModelID.
		proxy.registerExternalStateMachineModel(stubSessionMemento,stateMachineModelID,modelDocument);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#unregisterStateMachineModel(java.lang.String)
	 */
	public void unregisterStateMachineModel(Object stubSessionMemento, String stateMachineModelID) throws RemoteCallException {
		proxy.unregisterStateMachineModel(stubSessionMemento,stateMachineModelID);
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.RepositoryHandler#getStateMachineModel(java.lang.String)
	 */
	public com.ixnovia.model.StateMachine getStateMachineModel(Object stubSessionMemento, String stateMachineModelID) throws RemoteCallException {
		// Returns com.ixnovia.model.StateMachine, written out in full because the name
		// StateMachine in this file refers to the imported com.ixnovia.statemachine type.
		return proxy.getStateMachineModel(stubSessionMemento,stateMachineModelID);
	}

	protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
		// The URI string is the only content written. Factory.newObject reads it back as
		// content[0], so the two must stay in step.
		parent.appendChild(MarshallingUtils.newStringObject(uri.toString()).marshall(parent.getOwnerDocument(),table));
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.Marshallable#getObjectFactoryClass()
	 */
	public Class getObjectFactoryClass() {
		// Tells the marshalling framework to rebuild stubs with the nested Factory.
		return Factory.class;
	}
	public static class Factory extends AbstractObjectFactory {

		/* (non-Javadoc)
		 * @see com.ixnovia.marshalling.ObjectFactory#newObject(java.lang.String, java.lang.Object[])
		 */
		public Object newObject(String className,Object content[]) throws MarshallingException {
			try {
				// Empty content cannot carry a URI, so it is refused before content[0] is read.
				if(content.length==0) throw new MarshallingException("bad marshalled form");
				// Example: content holding one string that parses as a URI yields a new stub,
				// which builds its own proxy through RemoteCallFactory. A string that does not
				// parse raises URISyntaxException.
				return new DefaultRepositoryStub(new URI(content[0].toString()));
			} catch(IOException e) {
				// Both failures, building the proxy and parsing the URI, come out as a
				// MarshallingException wrapping the original.
				throw new MarshallingException(e);
			} catch(URISyntaxException e) {
				throw new MarshallingException(e);
			}
		}

		/**
		 * @see com.ixnovia.marshalling.ObjectFactory#getDefaultClass()
		 */
		public String getDefaultClass() {
			// The default class name given to the marshalling framework is this stub's fully
			// qualified name.
			return DefaultRepositoryStub.class.getName();
		}


	}
	/** Every instance is identified by the URI that constitutes the access to it
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Consistent with equals: stubs with equal URIs have equal hash codes.
		return uri.hashCode();
	}

	/**
	 * equality must take the uri into account and actually eliminate duplicates
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// This also returns false for null, since instanceof is false for null.
		if(!(o instanceof DefaultRepositoryStub)) return false;
		DefaultRepositoryStub drs=(DefaultRepositoryStub)o;
		// The proxies are not compared, so a deserialized stub equals the stub it was written
		// from.
		return uri.equals(drs.uri);
	}


	public String toString() {
		// The text form is the URI alone, the same string marshallContent writes.
		return uri.toString();
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.messaging.CallSession#invoke(java.lang.String, java.lang.Object[])
	 */
	public Object invoke(String methodName, Object[] arguments) throws Throwable {
		// Passes the method name and arguments to the proxy's own CallSession; any Throwable it
		// raises reaches the caller unchanged.
		return ((CallSession)proxy).invoke(methodName,arguments);
	}

	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.messaging.CallSession#startCallSession()
	 */
	public void startCallSession() throws IOException {
		((CallSession)proxy).startCallSession();
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.messaging.CallSession#stopCallSession()
	 */
	public void stopCallSession() throws IOException {
		((CallSession)proxy).stopCallSession();
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.messaging.CallSession#getSender()
	 */
	public Sender getSender() {
		// Sender and status are read from the proxy each time; the stub stores neither.
		return ((CallSession)proxy).getSender();
	}
	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.messaging.CallSession#getCallSessionStatus()
	 */
	public int getCallSessionStatus() {
		// The status is an int from the proxy; CallSession defines its values, not this class.
		return ((CallSession)proxy).getCallSessionStatus();
	}


}
