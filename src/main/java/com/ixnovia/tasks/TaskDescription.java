/*
 * Serializable value object holding what TaskMDB needs to run one asynchronous task: the executor
 * class, description, initial data, credentials and a persistence flag. TaskMessageFactory places
 * it in a JMS ObjectMessage, so the initial data must also be serializable.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.io.Serializable;

public class TaskDescription implements Serializable {
	
	private Class executorClass;
	private String description;
	private Object initialData;
	private UserCredentials credentials;
	/**
	 * TaskMDB creates a task through the controller when this is true and an in-memory DummyTask
	 * when it is false.
	 */
	private boolean isPersistent;

	public TaskDescription(Class executorClass, String description,
			Object initialData, UserCredentials credentials, boolean isPersistent) {
		this.executorClass = executorClass;
		this.description = description;
		this.initialData = initialData;
		this.credentials = credentials;
		this.isPersistent = isPersistent;
	}

	public Class getExecutorClass() {
		return executorClass;
	}

	public String getDescription() {
		return description;
	}

	public Object getInitialData() {
		return initialData;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public boolean isPersistent() {
		return isPersistent;
	}
}
