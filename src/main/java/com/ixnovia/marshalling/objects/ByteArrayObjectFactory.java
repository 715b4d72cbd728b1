/*
 * Declares one factory method that wraps a byte array in a ByteArrayObject.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;

public interface ByteArrayObjectFactory extends ObjectFactory {
	
	public ByteArrayObject newByteArrayObject(byte[] bs);
	
}
