/*
 * Declares a decrement operation that returns an Object and may throw RScriptException.
 */
package com.ixnovia.marshalling.objects;

public interface Decrementable {

	public Object decrement() throws RScriptException;
	
}
