/*
 * Supplies the null object and reads one from a stream; only the stream form can fail with
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface NullObjectFactory extends ObjectFactory {
	NullObject getNullObject();

	NullObject newNullObject(InputStream input) throws MarshallingException;
}
