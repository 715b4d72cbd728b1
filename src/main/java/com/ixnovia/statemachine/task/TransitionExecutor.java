/*
 * Executor that only prints a fixed line to standard output and returns null, so TaskMDB leaves
 * the task's data untouched.
 */
package com.ixnovia.statemachine.task;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.Executor;
import com.ixnovia.tasks.Task;

public class TransitionExecutor implements Executor {

	public Object execute(Task task, UserCredentials uc, Object initialData) {
		System.out.println("TRANSITION EXECUTED");
		return null;
	}

}
