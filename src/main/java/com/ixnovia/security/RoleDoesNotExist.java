/*
 * Unchecked exception reporting that a role name was not found; the name is kept for getRole.
 */
package com.ixnovia.security;

public class RoleDoesNotExist extends RuntimeException {
    final String role;
    public RoleDoesNotExist(String role) {
        super("Role " + role + " does not exist");
        this.role = role;
    }
    
    public String getRole() {
        return this.role;
    }
}
