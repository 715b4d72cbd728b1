package com.ixnovia.repository.impl.encrypt;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.repository.FilterConfigurator;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.security.SecuritySubjectActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The file encryption filter is a filter that reads/writes 
 * the content for the document using a symmetric-key cryptographic algorithm.
 * There must be an instance of theis filter type, configured with a password,
 * per document.
 * The password is never stored to disk, it is kept in memory.
 * <p> 
 * Note that the unencrypted content of the document can be cached in memory.
 * In order to make sure that no confidential information is leaked, access
 * must be limited to users that know the password and need to work with the document.
 * </p>
 *
 */
public class EncryptionFilterFactory implements FilterFactory {

	public static final String ALIAS = "Default encryption filter";
	
	FilterManager man;
	/**
	 * Status and config are created per factory. Each document therefore keeps its password and
	 * settings in its own factory instance.
	 */
	Status status = new Status( this );
	private EncryptionFilterConfigurator config = new EncryptionFilterConfigurator( this );
	
	public EncryptionFilterFactory() {
	}
	
	public InputFilter createInputFilter( InputFilterChain chain ) {
		return new EncryptionInputFilter( this, chain, ALIAS );
	}
	
	public OutputFilter createOutputFilter( OutputFilterChain chain ) {
		return new EncryptionOutputFilter( this, chain, ALIAS );
	}
	
	public String getAlias() {
		return ALIAS;
	}
	
	public com.ixnovia.repository.FilterManager getManager() {
		return man;
	}
	
	public com.ixnovia.repository.FilterConfigurator getConfigurator() {
		// Handing out the configurator requires the ADMINISTRATE activity on the document.
		if( !man.getDocument().getActivityGuard().allowed( SecuritySubjectActivity.ADMINISTRATE ) ) {
			throw new com.ixnovia.security.SecurityException( "'Administrate' activity denied" );
		}
		return config;
	}
	
	public ExecutableActivity[] getActivities() {
		return new ExecutableActivity[] { config };
	}
	
	/**
	 * Sets the corresponding factory manager for this factory
	 */
	public void setManager( FilterManager manager ) {
		this.man = manager;
	}
	
	/**
	 * Builds a PBEWithMD5AndDES cipher for either direction. Salt and iteration count are fixed
	 * here, and decryption only works with the same values used to encrypt. Changing either makes
	 * existing encrypted documents unreadable.
	 */
	Cipher createCipher( char[] password, boolean encrypt )
	throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
		// Salt
		byte[] salt = new byte[] {
	            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
	            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	        };

	        // Iteration count
	        int count = 20;
	        
	     // Create PBE parameter set
	        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
	        
	     // Prepare the parameter to the ciphers
	        PBEKeySpec pbeKeySpec = new PBEKeySpec( password );
	        SecretKeyFactory keyFac = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
	        SecretKey pbeKey = keyFac.generateSecret( pbeKeySpec );
	        
	    // Create PBE Cipher
	        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

	        // Initialize PBE Cipher with key and parameters
	        if( encrypt ) {
	        	pbeCipher.init( Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec );
	        } else {
	        	pbeCipher.init( Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec );
	        }
	        
	        return pbeCipher;
	}
	
	/**
	 * Copies the string into a new array, so the array can be cleared without touching the string.
	 * An empty string gives an empty array, and null throws NullPointerException.
	 */
	public static char[] getChars( String s ) {
		char[] pc = new char[s.length()];
		s.toString().getChars( 0, s.length(), pc, 0 );
		return pc;
	}
}
