/*
 * Castable, marshallable number that exposes its content as a Float.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface FloatObject extends Castable,NumberObject,PrimitiveType,Marshalled {
	
	public Float getFloat();
	
}
