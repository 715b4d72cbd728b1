/*
 * Defines a user identity: a name, the roles held, a current role from getRole, a default role, a
 * password setter, free-form Properties with namespaced access, and an enabled flag. Role
 * operations come in pairs taking a Role object or a role name, and hasRole also accepts arrays of
 * either. Role mutators declare NoSuchRoleException, and setEnabled declares NoSuchUserException.
 */
package com.ixnovia.security;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.util.Properties;

public interface Identity extends Annotated { 

    /**
     * Fixed property keys for a user's first name, last name and email, all under the
     * com.ixnovia.security.identity prefix.
     */
    static final String USER_FIRST_NAME_PROPERTY = "com.ixnovia.security.identity.first_name";
    static final String USER_LAST_NAME_PROPERTY = "com.ixnovia.security.identity.last_name";
    static final String USER_EMAIL_PROPERTY = "com.ixnovia.security.identity.email";
    
    /**
     * The array forms of hasRole take several candidate roles at once.
     */
    boolean hasRole(final Role role);
    
    boolean hasRole(final String role);

    boolean hasRole(final Role[] roles);
    
    boolean hasRole(final String[] roles);

    Role[] getRoles();
    Role getRole();
    
    void addRole(final Role role) throws NoSuchRoleException;
    
    void addRole(final String role) throws NoSuchRoleException;

    void removeRole(final Role role) throws NoSuchRoleException;

    void removeRole(final String role) throws NoSuchRoleException;

    void setDefaultRole(final Role role) throws NoSuchRoleException;

    void setDefaultRole(final String role) throws NoSuchRoleException;

    Role getDefaultRole();
    
    void setPassword(String password);

    String getName();
    
    Properties getProperties();
    
    void setProperties(Properties props);
    
    String getProperty(String namespace, String key);

    void setProperty(String namespace, String key, String value);
    
    void setProperty(String key, String value);
    
    boolean isEnabled();

    void setEnabled(boolean enabled) throws NoSuchUserException;

}
