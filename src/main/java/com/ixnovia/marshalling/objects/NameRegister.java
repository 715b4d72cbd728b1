/*
 * Lookup of values by name, with an existence check, a fetch and a replacement.
 */
package com.ixnovia.marshalling.objects;

public interface NameRegister {
	boolean has(String name);

	Object get(String name) throws NameRegisterException;

	void update(String name, Object value) throws NameRegisterException;
}
