/*
 * Castable, marshallable number that exposes its content as a Double.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface DoubleObject extends Castable,NumberObject,PrimitiveType,Marshalled {
	
	public Double getDouble();
	
}
