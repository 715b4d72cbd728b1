/*
 * Creates CharObject values with no argument, from a primitive char, by copying another
 * CharObject, or from a string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface CharObjectFactory extends ObjectFactory {
	
	public CharObject newCharObject();
	
	public CharObject newCharObject(char c);
	
	public CharObject newCharObject(String object) throws MarshallingException;
	
	public CharObject newCharObject(CharObject object);
	
	public CharObject newCharObject(InputStream istream) throws MarshallingException;
	
}
