/*
 * Unchecked error for tasks detached out of reverse attach order.
 */
package com.ixnovia.tasks;

public class TaskStackException extends RuntimeException {

	public TaskStackException() {
		super("Tasks must be detached in the reverse order than they have been attached.");
	}

}
