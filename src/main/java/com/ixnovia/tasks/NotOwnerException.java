/*
 * Unchecked exception for a caller that does not own the named task.
 */
package com.ixnovia.tasks;

public class NotOwnerException extends RuntimeException {

	public NotOwnerException(String taskId) {
		super("Calling thread is not the owner of the task " + taskId);
	}

}
