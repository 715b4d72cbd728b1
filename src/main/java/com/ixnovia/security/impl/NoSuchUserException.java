/*
 * Carries the missing user's name, both as the message and through getUser.
 */
package com.ixnovia.security.impl;

public class NoSuchUserException extends Exception {

    final String user;


    public NoSuchUserException(String user) {
        super(user);
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
