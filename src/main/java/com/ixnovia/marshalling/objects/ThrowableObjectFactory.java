/*
 * Creates ThrowableObject instances empty, from a Throwable, or from report and message text
 * alone.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;

public interface ThrowableObjectFactory extends ObjectFactory {
	ThrowableObject newThrowableObject();
	
	ThrowableObject newThrowableObject(Throwable t);
	
	ThrowableObject newThrowableObject(String report, String message);
}
