package com.ixnovia.repository.impl.encrypt;

import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.impl.DefaultInputFilter;
import com.ixnovia.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;

/**
 * File encryptor input filter.  The password given to the file encryption
 * filter factory will be used to decrypt the incoming file.  If a password 
 * has note been set, or if the incoming security credentials do not match those
 * associated with the password, a security exception is thrown.
 *
 */
public class EncryptionInputFilter extends DefaultInputFilter {

	final EncryptionFilterFactory fact;
	
	public EncryptionInputFilter( EncryptionFilterFactory fact, InputFilterChain chain, String alias ) {
		super( chain, alias );
		this.fact = fact;
	}
	
	/**
	 * Returns the stream untouched when encryption is off. Without a password for the current
	 * identity, it throws EncryptionException carrying a token for entering one.
	 */
	public InputStream doInputFilter( InputStream is )
	throws IOException, com.ixnovia.security.SecurityException {
	    try {
	        Status status = fact.status;
			if( !status.isEncrypted() ) {
				return is;
			}
			char[] password = status.getPassword();
			
			if( password == null ) {
				throw new EncryptionException( "Password needed", new PasswordTokenImpl( fact.status ) );
			}
			is = new CipherInputStream( is, fact.createCipher( password, false ) );
			// With hashing on, the whole decrypted content is buffered in memory. This lets its
			// MD5 be checked before any byte reaches the caller.
			if( status.getUseHash() ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					Streams.copy( is, bos );
				} catch( IOException e ) {
					// A wrong key fails the padding on today's JDKs; the hash check answers for it.
					if( !( e.getCause() instanceof BadPaddingException ) ) {
						throw e;
					}
				}
				byte[] buffer = bos.toByteArray();
				checkHash( buffer, status.getHash() );
				is = new ByteArrayInputStream( buffer );
			}
			return is;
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
	
	/**
	 * A missing stored hash (null) never equals the digest, so the read fails as an invalid
	 * password. The token in the exception lets the caller enter another password.
	 */
	void checkHash( byte[] buffer, byte[] hash )
	throws EncryptionException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance( "MD5" );
		md.update( buffer );
		byte[] contentHash = md.digest();
		if( !Arrays.equals( hash, contentHash ) ) {
			throw new EncryptionException( "Invalid password", new PasswordTokenImpl( fact.status ) );
		}
	}
}
