/*
 * Declares an increment operation that returns an Object and may throw RScriptException.
 */
package com.ixnovia.marshalling.objects;

public interface Incrementable {

	public Object increment() throws RScriptException;
	
}
