/*
 * Byte-valued number that can be incremented, decremented and cast.
 */
package com.ixnovia.marshalling.objects;

public interface ByteObject extends Incrementable,Decrementable,Castable,NumberObject,PrimitiveType {
	
	public Byte getByte();
    
}
