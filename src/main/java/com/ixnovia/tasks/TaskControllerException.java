/*
 * Unchecked error for a task controller class that cannot be used.
 */
package com.ixnovia.tasks;

public class TaskControllerException extends RuntimeException {

	public TaskControllerException(String msg) {
		super(msg);
	}
}
