/*
 * An unchecked exception that carries only a text message, passed straight to RuntimeException.
 */
package com.ixnovia.repository.impl.ldap;

public class DuplicateUserException extends RuntimeException {


    static final long serialVersionUID = 1L;


    public DuplicateUserException(String message) {
        super(message);
    }
        
}
