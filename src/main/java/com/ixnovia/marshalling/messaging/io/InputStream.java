/*
 * Declares the stream operations a remote caller can invoke; bulk reads return bytes wrapped in a
 * ByteArrayObject rather than filling a caller's array.
 */
package com.ixnovia.marshalling.messaging.io;

import com.ixnovia.marshalling.objects.ByteArrayObject;

import java.io.IOException;

/**
 * Remote method invocation version of InputStream.
 */
public interface InputStream {
	ByteArrayObject read( int len ) throws IOException;
	long skip( long n ) throws IOException;
	int available() throws IOException;
	void close() throws IOException;
	void mark( int readlimit );
	void reset() throws IOException;
	boolean markSupported();
	int read() throws IOException;
}
