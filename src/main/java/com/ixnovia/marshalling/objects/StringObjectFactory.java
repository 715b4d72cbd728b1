/*
 * Creates StringObject instances from nothing, from each primitive type, from a String, from
 * another StringObject or from a stream. Only the stream form declares MarshallingException, so it
 * is the only one that makes callers handle a checked failure.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface StringObjectFactory extends ObjectFactory{
	StringObject newStringObject();

	StringObject newStringObject(byte value);

	StringObject newStringObject(short value);

	StringObject newStringObject(int value);

	StringObject newStringObject(long value);

	StringObject newStringObject(float value);

	StringObject newStringObject(double value);

	StringObject newStringObject(boolean value);

	StringObject newStringObject(char value);

	StringObject newStringObject(String value);

	StringObject newStringObject(StringObject value);
	
	StringObject newStringObject(InputStream input) throws MarshallingException;
}
