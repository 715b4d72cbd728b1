/*
 * Creates IntegerObject values with no argument, from a primitive int, by copying another
 * IntegerObject, or from a string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface IntegerObjectFactory extends ObjectFactory {
	
	public IntegerObject newIntegerObject();
	
	public IntegerObject newIntegerObject(int l);
	
	public IntegerObject newIntegerObject(String object) throws MarshallingException;
	
	public IntegerObject newIntegerObject(IntegerObject object);
	
	public IntegerObject newIntegerObject(InputStream istream) throws MarshallingException;
	
}
