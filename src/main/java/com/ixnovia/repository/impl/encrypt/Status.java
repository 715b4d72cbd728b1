/*
 * Holds one document's encryption settings. The flags and the hash are kept as document
 * annotations under the namespaced keys, while the password stays in memory along with the
 * identity that set it. Each accessor reaches the document through the factory's manager, so the
 * manager must be set before use.
 */
package com.ixnovia.repository.impl.encrypt;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.security.Identity;

class Status {
	
	static final String HASH_NS =
		"com.ixnovia.repository.content_filters.encryption.config.hash";
	static final String USE_HASH_NS =
		"com.ixnovia.repository.content_filters.encryption.config.use_hash";
	static final String ENCRYPTED_NS =
		"com.ixnovia.repository.content_filters.encryption.config.encrypted";
	final EncryptionFilterFactory fact;
	char[] password;
	Identity identitity;
	
	Status( EncryptionFilterFactory fact ) {
		this.fact = fact;
	}
	
	byte[] getHash() {
		RepositoryDocument doc = fact.man.getDocument();
		ByteArrayObject hash = (ByteArrayObject)doc.getAnnotation( HASH_NS );
		return hash == null ? null : hash.getBytes();
	}
	
	/**
	 * The password is returned only when the current session identity is the same object as, or
	 * equals, the identity recorded by setPassword. Otherwise it is discarded, so a different user
	 * must enter it again.
	 */
	char[] getPassword() {
		if( password == null ) { return null; }
		RepositoryDocument doc = fact.man.getDocument();
		Identity currentIdentity = doc.getSecuritySession().getIdentity();
		if( identitity == currentIdentity ) {
			return password;
		} else if( identitity == null ) {
			password = null;
			return null;			
		} else if( !identitity.equals( currentIdentity ) ) {
			password = null;			
			return null;
		}
		else
			return password;
	}
	
	void setPassword( char[] password ) {
		RepositoryDocument doc = fact.man.getDocument();
		identitity = doc.getSecuritySession().getIdentity();
		this.password = password;
	}
	
	boolean getUseHash() {
		RepositoryDocument doc = fact.man.getDocument();
		BooleanObject useHash = (BooleanObject)doc.getAnnotation( USE_HASH_NS );
		// A missing annotation reads as false, so a document that was never configured is treated
		// as unencrypted and unhashed.
		return useHash == null ? false : useHash.getBoolean().booleanValue();
	}
	
	void setUseHash( boolean useHash ) {
		RepositoryDocument doc = fact.man.getDocument();
		doc.setAnnotation( USE_HASH_NS, MarshallingUtils.getBooleanObject( useHash ) );
	}
	
	boolean isEncrypted() {
		RepositoryDocument doc = fact.man.getDocument();
		BooleanObject isEncrypted = (BooleanObject)doc.getAnnotation( ENCRYPTED_NS );
		return isEncrypted == null ? false : isEncrypted.getBoolean().booleanValue();
	}
	
	void setEncrypted( boolean encrypt ) {
		RepositoryDocument doc = fact.man.getDocument();
		doc.setAnnotation( ENCRYPTED_NS, MarshallingUtils.getBooleanObject( encrypt ) );
	}
	
	/**
	 * The stored hash is what getHash returns to the input filter, which compares it with the MD5
	 * of the decrypted content.
	 */
	void updateHash( byte[] hash ) {
		RepositoryDocument doc = fact.man.getDocument();
		doc.setAnnotation( HASH_NS, MarshallingUtils.newByteArrayObject( hash ) );
	}
}
