/*
 * Marshalled string value that can be cast and also acts as a name register.
 */
package com.ixnovia.marshalling.objects;

public interface StringObject extends NameRegister, PrimitiveType, Castable {
	String getString();
}
