/*
 * Unit of work run by TaskMDB; a non-null result becomes the task's data.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

public interface Executor {
	public Object execute(Task task, UserCredentials uc, Object initialData) throws Exception;
}
