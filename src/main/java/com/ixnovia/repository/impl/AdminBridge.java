/*
 * Declares the operations a repository uses to administer identities and roles: enabling and
 * disabling them, linking identities to roles, role supervision, passwords and login checks, typed
 * key/value properties, and named property readers and writers. Lookups by identity name declare
 * NoSuchUserException and lookups by role name declare NoSuchRoleException, though some role
 * methods such as setRoleEnabled and getRoleProperty declare none.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;

public interface AdminBridge
{
    /**
     * No other method here takes a session or credentials, so this is the only call through which
     * an implementation receives them.
     */
    public void initialize(RepositoryHandler session, UserCredentials credentials);
    public boolean isIdentityEnabled(String name) throws NoSuchUserException;
    public void setIdentityEnabled(String name, boolean enable) throws NoSuchUserException;
    public boolean isRoleEnabled(String name) throws NoSuchRoleException;
    public void setRoleEnabled(String name, boolean enable);
    public void addRoleToIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException;
    public void removeRoleFromIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException;
    public String getDefaultDefaultRole();
    public void setDefaultDefaultRole(String name);
    public boolean isAdminRole(String name) throws NoSuchRoleException;
    public void setAdminRole(String name, boolean isAdmin);
    /**
     * Returned sets are raw, so their element type is not fixed by this interface.
     */
    public Set getAllRoles();
    public Set getSupervisedRoles(String role) throws NoSuchRoleException;
    public boolean login(String identity) throws NoSuchUserException;
    /**
     * The one-argument login takes no password; both forms declare NoSuchUserException for an
     * unknown identity.
     */
    public boolean login(String identity, String password) throws NoSuchUserException;
    public Set getAllIdentities();
    public boolean identityExists(String identity);
    public String getDefaultRole(String identity) throws NoSuchUserException;
    public void setDefaultRole(String identity, String role) throws NoSuchUserException, NoSuchRoleException;
    /**
     * Declares NoSuchRoleException, tied to the defaultRole argument as the only role named here.
     */
    public void createIdentity(String identity, String password, String defaultRole)  throws NoSuchRoleException;
    public void removeIdentity(String identity);
    public void createRole(String role, boolean isAdmin);
    public void removeRole(String role) throws NoSuchRoleException;
    public void addSupervisedRole(String supervisorRole, String role) throws NoSuchRoleException;
    public void removeSupervisedRole(String supervisorRole, String role) throws NoSuchRoleException;
    public Set getIdentityRoles(String identity) throws NoSuchUserException;
    public void setPassword(String identity, String password) throws NoSuchUserException;
    /**
     * Role and identity properties are addressed by key plus a type string; values are passed and
     * returned as strings.
     */
    public void setRoleProperty(String role, String key, String value, String type);
    public String getIdentityProperty(String identity, String key, String type) throws NoSuchUserException;
    public void setIdentityProperty(String identity, String key, String value, String type) throws NoSuchUserException;
    public String getRoleProperty(String role, String key, String type);
    public Properties getIdentityInfo(String identity) throws NoSuchUserException;
    public void setIdentityInfo(String identity, Properties props) throws NoSuchUserException;
    /**
     * Readers and writers are addressed by identity or role together with a name, beside the
     * single-Properties form of getIdentityInfo and setIdentityInfo.
     */
    public Reader getIdentityPropsReader(String identity, String name) throws NoSuchUserException;
    public Writer getIdentityPropsWriter(String identity, String name) throws NoSuchUserException;
    public Reader getRolePropsReader(String role, String name) throws NoSuchRoleException;
    public Writer getRolePropsWriter(String role, String name) throws NoSuchRoleException;
}
