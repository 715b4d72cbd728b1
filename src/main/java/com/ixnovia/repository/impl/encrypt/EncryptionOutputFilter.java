package com.ixnovia.repository.impl.encrypt;

import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.repository.impl.DefaultOutputFilter;
import com.ixnovia.util.io.MultiplexOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

/**
 * Filter that encrypts the document's content.
 * The input stream to this filter is plain data for the document, the
 * ouput stream is the encrypted data.
 * If a password has not been set for the encryption filter factory,
 * a security exception is thrown.
 *
 */
public class EncryptionOutputFilter extends DefaultOutputFilter {

	final EncryptionFilterFactory fact;
	
	public EncryptionOutputFilter( EncryptionFilterFactory fact, OutputFilterChain chain, String alias  ) {
		super( chain, alias );
		this.fact = fact;
	}
	
	/**
	 * Mirrors the input filter. It returns the plain stream when encryption is off, and throws
	 * EncryptionException with a token when the current identity has no password.
	 */
	public OutputStream doOutputFilter( OutputStream os )
	throws IOException, com.ixnovia.security.SecurityException {
	    try {
	        Status status = fact.status;
			if( !status.isEncrypted() ) {
				return os;
			}
			char[] password = status.getPassword();
			
			if( password == null ) {
				throw new EncryptionException( "Password needed", new PasswordTokenImpl( fact.status ) );
			}
			
			OutputStream o = new CipherOutputStream(
						os,
						fact.createCipher( password, true ) );
			if( status.getUseHash() ) {
				// Each byte goes both to the cipher and to HashDigester. The digester therefore
				// sees plain content, the same bytes the input filter hashes after decrypting.
				o = new MultiplexOutputStream( new OutputStream[] { o, new HashDigester( this ) } );
			}
			return o;
		} catch( Exception e ) {
			if( e instanceof IOException ) {
				throw (IOException)e;
			} else if( e instanceof RuntimeException ) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException( e );
			}
		}
	}
}
