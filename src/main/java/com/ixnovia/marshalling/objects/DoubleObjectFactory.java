/*
 * Creates DoubleObject values with no argument, from a primitive double, by copying another
 * DoubleObject, or from a string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface DoubleObjectFactory extends ObjectFactory {
	
	public DoubleObject newDoubleObject();
	
	public DoubleObject newDoubleObject(double l);
	
	public DoubleObject newDoubleObject(String object) throws MarshallingException;
	
	public DoubleObject newDoubleObject(DoubleObject object);
	
	public DoubleObject newDoubleObject(InputStream istream) throws MarshallingException;
	
}
