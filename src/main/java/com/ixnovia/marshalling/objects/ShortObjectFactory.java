/*
 * Creates ShortObject instances from nothing, a primitive short, text, another ShortObject or a
 * stream; only the text and stream forms declare MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface ShortObjectFactory extends ObjectFactory {
	ShortObject newShortObject();
	
	ShortObject newShortObject(short value);
	
	ShortObject newShortObject(String value)  throws MarshallingException;
	
	ShortObject newShortObject(ShortObject value);

	ShortObject newShortObject(InputStream input) throws MarshallingException;
}
