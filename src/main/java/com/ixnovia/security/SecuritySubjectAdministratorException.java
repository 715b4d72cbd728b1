/*
 * Unchecked exception for failures in security subject administration; each constructor passes its
 * message and cause straight to RuntimeException, so callers need no throws clause.
 */
package com.ixnovia.security;

public class SecuritySubjectAdministratorException extends RuntimeException {
    public SecuritySubjectAdministratorException() {
        super();
    }

    public SecuritySubjectAdministratorException(String message) {
        super(message);
    }

    public SecuritySubjectAdministratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecuritySubjectAdministratorException(Throwable cause) {
        super(cause);
    }
}
