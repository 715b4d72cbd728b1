/*
 * Unchecked exception reporting that no default role was found for a user, keeping that user's id.
 */
package com.ixnovia.security;

public class DefaultRoleDoesNotExist extends RuntimeException {
    final int userId;
    public DefaultRoleDoesNotExist(int userId) {
        super("Default role for userid=" + userId + " not found");
        this.userId = userId;
    }
    
    public int getUserId() {
        return this.userId;
    }
}
