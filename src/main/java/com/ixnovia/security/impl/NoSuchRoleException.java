/*
 * Checked exception carrying a missing role's name, which also serves as its message.
 */
package com.ixnovia.security.impl;

public class NoSuchRoleException extends Exception {

    final String role;


    public NoSuchRoleException(String role) {
        super(role);
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
