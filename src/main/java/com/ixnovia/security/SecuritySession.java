/*
 * Extends a state machine session with login and logout, the current identity, and lookup of
 * identities and roles. It also provides memento capture and restore, creation and retrieval of
 * security subjects, and marking security documents dirty. Listeners typed as
 * SecuritySessionListener can be added and removed. Login comes in forms taking nothing, a
 * username, a username and password, those plus a role name, or a UserCredentials object; only the
 * last two declare NoSuchRoleException.
 */
package com.ixnovia.security;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.StateMachine;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineSession;

import java.io.IOException;

public interface SecuritySession extends StateMachineSession {
    
    /**
     * @return Identity that owns this session instance 
     */
    public Identity login() throws NoSuchUserException;

    /**
     * Each login overload returns the Identity that results; an unknown user surfaces as
     * NoSuchUserException.
     */
    public Identity login(String username) throws NoSuchUserException;

    public Identity login(String username,String password) throws NoSuchUserException;

    public Identity login(String username,String password,String role) throws NoSuchUserException, NoSuchRoleException;

    public Identity login(UserCredentials creds) throws NoSuchUserException, NoSuchRoleException;

    public void logout();

    public Identity getIdentity();

    public boolean hasIdentity(String identityName);

    public RoleFactory getRoleFactory();
    
    public Identity[] getIdentities() throws NoSuchUserException;

    public Identity getIdentity(String name) throws NoSuchUserException;

    public boolean identityExists(String identityName);

    /**
     * The memento is an opaque Object: whatever createMemento returns is what setMemento accepts
     * back.
     */
    public Object createMemento();

    public void setMemento(Object memento);

    public SecuritySubjectContainerAdministrator getSecurityAdministrator();

    /**
     * Failures here are reported either as SecuritySessionException or as NoSuchActivityException.
     */
    public SecuritySubject createSubject(String subjectId,StateMachine model)
            throws SecuritySessionException, NoSuchActivityException;
  
    public SecuritySubject getSubject(Object subjectId)
            throws NoSuchActiveException;

    /**
     * Makes security documents dirty so that they can be synchronized
     * with the persistent storage.
     * @return container id of security container
     */
    public String makeSecurityDirty()
            throws IOException;
    
    public void addListener(SecuritySessionListener listener);
    
    public void removeListener(SecuritySessionListener listener);
}
