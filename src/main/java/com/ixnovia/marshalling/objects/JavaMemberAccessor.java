/*
 * Combines Callable and ObjectRef without adding any members of its own.
 */
package com.ixnovia.marshalling.objects;

public interface JavaMemberAccessor extends Callable,ObjectRef {
	
}
