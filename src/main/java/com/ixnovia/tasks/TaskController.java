/*
 * Abstract task controller with one process-wide instance. getInstance creates it lazily by
 * reflection from the class named in a system property, falling back to a repository-backed
 * default. setInstance can install or replace it at any time, and both methods are synchronized on
 * the class. Subclasses supply task creation, lookup, listing and lifecycle operations.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.util.Set;

public abstract class TaskController {

	public static final String TASK_CONTROLLER_IMPL = "com.ixnovia.tasks.controller.impl";
	
	/**
	 * The shared instance, read and written only inside the two synchronized static methods shown
	 * here.
	 */
	static TaskController instance;

	public abstract void reload(UserCredentials uc);

	public abstract void cleanup(UserCredentials uc);

	public abstract void reset(UserCredentials uc);

    public abstract Task cloneTask(Task prototype, UserCredentials uc) throws TaskCreationException, NoSuchTaskException;

    public abstract Task createTask(String description, Object data, UserCredentials uc) throws TaskCreationException;

	public abstract Task getCurrentTask(UserCredentials uc, Owner owner);

	public abstract Task getCurrentTask(UserCredentials uc);

	public static synchronized TaskController getInstance() throws TaskControllerException {
		if (instance == null) {
			String implClsName = System.getProperty(TASK_CONTROLLER_IMPL,
					"com.ixnovia.repository.tasks.RepositoryTaskController");
			if (implClsName == null)
				throw new TaskControllerException("No task controller implementation class specified in the system property " + 
						TASK_CONTROLLER_IMPL);
			try {
				Class implCls = Class.forName(implClsName);
				// The class needs an accessible no-argument constructor for this reflective call.
				Object inst = implCls.newInstance();
				// A class that does not extend TaskController raises TaskControllerException and
				// leaves instance null, so the next call tries again.
				if (inst instanceof TaskController)
					instance = (TaskController) inst;
				else
					throw new TaskControllerException("Class specified in the system property " + TASK_CONTROLLER_IMPL
							+ " does not extends " + TaskController.class.getName() + " class");
			} catch (ClassNotFoundException e) {
				// Reflection failures are rethrown unchecked so getInstance declares only
				// TaskControllerException.
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	public abstract Task getTask(String taskId, UserCredentials uc) throws NoSuchTaskException;
	
	public abstract Set getTasks(UserCredentials uc);

	public static synchronized void setInstance(TaskController inst) throws TaskControllerException {
		// Passing null makes the next getInstance build a new controller from the system property.
		instance = inst;
	}
}
