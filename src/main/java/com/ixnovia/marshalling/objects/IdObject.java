/*
 * Marshallable value identified by the string returned by getIdentityString.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface IdObject extends Marshalled {
	
	public String getIdentityString();
	
}
