/*
 * Marshalled form of a throwable, with its message and a report text.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface ThrowableObject extends Marshalled {
	Throwable getThrowable();
	
	String getReport();
	
	String getMessage();
}
