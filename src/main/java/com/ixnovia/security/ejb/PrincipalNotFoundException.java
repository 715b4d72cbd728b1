package com.ixnovia.security.ejb;

/**
 * Exception that is thrown when principal not found
 * in supplied directory.
 */
public class PrincipalNotFoundException extends Exception {

    private String princ;

    /**
     * The name is not passed to Exception, so getMessage returns null; read the name from
     * getPrincipalName.
     */
    public PrincipalNotFoundException(String pname) {
        princ = pname;
    }

    public PrincipalNotFoundException(String pname, Throwable cause) {
        super(cause);
        princ = pname;
    }

    public String getPrincipalName() {
        return princ;
    }
}
