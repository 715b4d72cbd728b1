/*
 * Checked exception, extending Exception directly, for failures in administering the security
 * session container; its four constructors follow the usual message and cause forms.
 */
package com.ixnovia.security;

public class SecuritySessionContainerAdministratorException extends Exception {

    public SecuritySessionContainerAdministratorException() {
    }

    public SecuritySessionContainerAdministratorException(String message) {
        super(message);
    }

    public SecuritySessionContainerAdministratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecuritySessionContainerAdministratorException(Throwable cause) {
        super(cause);
    }

}
