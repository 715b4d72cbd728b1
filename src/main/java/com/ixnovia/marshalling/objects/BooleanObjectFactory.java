/*
 * Supplies BooleanObject values: true and false directly, or parsed from a string or an input
 * stream, either of which may fail with MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface BooleanObjectFactory extends ObjectFactory {
	
	public BooleanObject getTrue();
	
	public BooleanObject getFalse();
	
	public BooleanObject getBooleanObject(String object) throws MarshallingException;
	
	public BooleanObject getBooleanObject(InputStream istream) throws MarshallingException;
	
}
