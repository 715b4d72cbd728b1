/*
 * Object reference that is also a Symbol, identified through getId.
 */
package com.ixnovia.marshalling.objects;

public interface Variable extends ObjectRef, Symbol {
	String getId();
}
