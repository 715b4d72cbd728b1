/*
 * Creates LongObject instances from nothing, a primitive long, text, another LongObject or a
 * stream; only the text and stream forms declare MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface LongObjectFactory extends ObjectFactory {
	LongObject newLongObject();
	
	LongObject newLongObject(long value);
	
	LongObject newLongObject(String value)  throws MarshallingException;
	
	LongObject newLongObject(LongObject value);

	LongObject newLongObject(InputStream input) throws MarshallingException;
}
