/*
 * Integer-valued number that can be incremented, decremented and cast.
 */
package com.ixnovia.marshalling.objects;

public interface IntegerObject extends Incrementable,Decrementable,Castable,NumberObject,PrimitiveType {
	
	public Integer getInteger();
	
}
