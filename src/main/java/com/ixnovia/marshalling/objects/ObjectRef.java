/*
 * Named, assignable reference whose target is fetched through getObject, which may throw
 * RScriptException.
 */
package com.ixnovia.marshalling.objects;

public interface ObjectRef 
extends Callable, Assignable, Incrementable, Decrementable, NameRegister {
	Object getObject() throws RScriptException;
}
