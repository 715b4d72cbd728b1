/*
 * Marker interface with no methods, used as an identity passed to tasks and controllers.
 */
package com.ixnovia.tasks;

public interface Owner {
	
}
