package com.ixnovia.repository.impl.encrypt;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Output stream that computes the MD5 hash of the plain text written to an encrypted document.
 * On close the hash is stored on the document, where EncryptionInputFilter checks it when the
 * document is read.
 */
class HashDigester extends OutputStream {

	final EncryptionOutputFilter filter;
	final MessageDigest md;
	
	HashDigester( EncryptionOutputFilter filter ) throws NoSuchAlgorithmException {
		this.filter = filter;
		// Every Java platform must support MD5, so this does not fail on a standard JVM.
		this.md = MessageDigest.getInstance( "MD5" );
	}
	
	public void write( int b ) {
		// Only the low eight bits count, as the OutputStream contract requires.
		md.update( (byte)b );
	}
	
	public void write( byte[] b, int off, int len ) {
		md.update( b, off, len );
	}
	
	public void close() {
		// digest() resets the digester, so a second close would store the hash of zero bytes.
		filter.fact.status.updateHash( md.digest() );
	}
}
