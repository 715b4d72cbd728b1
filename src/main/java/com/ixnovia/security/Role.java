/*
 * Defines a named role carrying flags for the special kinds All, NoneButMe and Default, an
 * administrator flag and an enabled flag. It also holds a set of supervised roles, which can be
 * queried or edited either by Role or by name, plus namespaced string properties. The name-based
 * supervision calls declare NoSuchRoleException.
 */
package com.ixnovia.security;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.security.impl.NoSuchRoleException;

public interface Role extends Annotated {

    public String getName();

    public boolean isAll();

    public boolean isNoneButMe();
    
    public boolean isDefault();

    public boolean isSpecial();

    public boolean isAdministrator();
    
    /**
     * Implementations in this package that act as snapshots throw UnsupportedOperationException
     * here and from every other setter.
     */
    public void setAdministrator(boolean isAdministratorRole);
    
    public boolean isSupervisedRole(Role role);

    public boolean isSupervisedRole(String role) throws NoSuchRoleException;

    /**
     * Get the roles supervised by this role.
     * @param includeSpecials whether special roles shall be returned too
     * @return supervised roles
     */
    public Role[] getSupervisedRoles(boolean includeSpecials);
    
    public boolean isEnabled();
    
    public void setEnabled(boolean enabled);
    
    public void addSupervisedRole(String srole) throws NoSuchRoleException;

    public void addSupervisedRole(Role srole) throws NoSuchRoleException;

    public void removeSupervisedRole(String srole) throws NoSuchRoleException;

    public void removeSupervisedRole(Role srole) throws NoSuchRoleException;

    public String getProperty(String namespace, String key);

    public void setProperty(String namespace, String key, String value);
}
