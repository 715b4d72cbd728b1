/*
 * Declares the stream operations a remote caller can invoke; bulk writes take their bytes wrapped
 * in a ByteArrayObject.
 */
package com.ixnovia.marshalling.messaging.io;

import com.ixnovia.marshalling.objects.ByteArrayObject;

import java.io.IOException;

/**
 * Remote method invocation version of OutputStream.
 */
public interface OutputStream {
	void write( int b ) throws IOException;
	void write( ByteArrayObject bao ) throws IOException;
	void flush() throws IOException;
	void close() throws IOException;
}
