/*
 * Creates FloatObject values with no argument, from a primitive float, by copying another
 * FloatObject, or from a string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface FloatObjectFactory extends ObjectFactory {
	
	public FloatObject newFloatObject();
	
	public FloatObject newFloatObject(float f);
	
	public FloatObject newFloatObject(String object) throws MarshallingException;
	
	public FloatObject newFloatObject(FloatObject object);
	
	public FloatObject newFloatObject(InputStream istream) throws MarshallingException;
	
}
