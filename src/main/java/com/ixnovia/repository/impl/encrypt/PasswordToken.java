package com.ixnovia.repository.impl.encrypt;

/**
 * 
 * Token that allows a password to be entered for the encryption filter.
 * It is handed out with an EncryptionException.
 *
 */
public interface PasswordToken {
    
    /**
     * The implementation accepts one password per token. A second call throws
     * IllegalStateException.
     */
    public void enter( char[] password ) throws IllegalStateException;
    public void enter( String password ) throws IllegalStateException;
    
}
