/*
 * Name register that redeclares update with the same signature NameRegister already has.
 */
package com.ixnovia.marshalling.objects;

public interface UpdatableNameRegister extends NameRegister {
	void update(String name, Object value) throws NameRegisterException;
}
