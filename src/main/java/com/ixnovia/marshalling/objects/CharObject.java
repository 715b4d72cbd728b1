package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

/**
 * Marshallable, castable primitive value that exposes its content as a Character.
 */
public interface CharObject extends PrimitiveType,Marshalled,Castable {
	
	public Character getCharacter();
	
}
