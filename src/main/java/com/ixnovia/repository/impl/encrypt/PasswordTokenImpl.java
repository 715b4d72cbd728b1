/*
 * A single-use token handed out with EncryptionException. The first enter stores the password in
 * the shared Status, and any later call throws IllegalStateException.
 */
package com.ixnovia.repository.impl.encrypt;

class PasswordTokenImpl implements PasswordToken {

	private boolean valid = true;
	private Status status;
	
	public PasswordTokenImpl( Status status ) {
		this.status = status;
	}
	
	public void enter( char[] password ) {
		if( !valid ) {
			throw new IllegalStateException( "Password token expired." );
		}
		status.setPassword( password );
		valid = false;
	}
	
	public void enter( String password ) throws IllegalStateException {
		enter( EncryptionFilterFactory.getChars( password ) );
	}
}
