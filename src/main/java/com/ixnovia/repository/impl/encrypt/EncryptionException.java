package com.ixnovia.repository.impl.encrypt;

/**
 * 
 * Exception thrown on a the encription filter. This exception includes a
 * password token, which can be used to enter a new password.
 *
 */
public class EncryptionException extends com.ixnovia.security.SecurityException {
    
    /**
     * Token bound to this filter's Status. Entering a password through it sets the password for
     * the current identity, and it can only be used once.
     */
    private PasswordToken token;
    
    /**
     * Constructor.
     * @param msg the exception message.
     * @param token the password token.
     */
    public EncryptionException(String msg, PasswordToken token) {
        super(msg);
        this.token = token;
    }
    
    /**
     * Gets the password token associated with this exception.  This token can be used to supply
     * a password to the encryption filter.
     * @return the password token.
     */
    public PasswordToken getToken() {
        return token;
    }

}
