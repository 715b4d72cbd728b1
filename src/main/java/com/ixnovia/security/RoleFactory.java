/*
 * Defines how roles are obtained: by a single name, by an array of names, or as a full list, plus
 * accessors for the All, NoneButMe and Default roles, whose names are the constants below.
 */
package com.ixnovia.security;

import com.ixnovia.security.impl.NoSuchRoleException;

public interface RoleFactory {
    static final String ALL_ROLE_NAME          = "All";
    static final String NONE_BUT_ME_ROLE_NAME  = "NoneButMe";
    static final String DEFAULT_ROLE_NAME      = "Default";

    public Role getRole(String roleName) throws NoSuchRoleException;
    
    public Role[] getRoles(String[] roleNames);
    
    public Role[] getRoles();
    
    public Role getNoneButMeRole();
    
    public Role getAllRole();
    
    public Role getDefaultRole();
    
    public boolean roleExists(String roleName);
}
