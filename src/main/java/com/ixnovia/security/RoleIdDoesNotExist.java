/*
 * Unchecked exception reporting that no role exists for a numeric id; getRoleId returns that id.
 */
package com.ixnovia.security;

public class RoleIdDoesNotExist extends RuntimeException {
    final int roleId;
    public RoleIdDoesNotExist(int roleId) {
        super("Role for id=" + roleId + " not found");
        this.roleId = roleId;
    }
    
    public int getRoleId() {
        return this.roleId;
    }
}
