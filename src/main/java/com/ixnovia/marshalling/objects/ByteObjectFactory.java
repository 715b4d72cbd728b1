/*
 * Creates ByteObject values with no argument, from a primitive byte, by copying another
 * ByteObject, or from a string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface ByteObjectFactory extends ObjectFactory {
	
	public ByteObject newByteObject();
	
	public ByteObject newByteObject(byte bs);
	
	public ByteObject newByteObject(String object) throws MarshallingException;
	
	public ByteObject newByteObject(ByteObject object);
	
	public ByteObject newByteObject(InputStream istream) throws MarshallingException;
	
}
