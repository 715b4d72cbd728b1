/*
 * JNDI-bound lookup point giving an application's name and its own TaskController.
 */
package com.ixnovia.tasks;

public interface ApplicationAdapter {
	public static final String APP_ADAPTER_JNDI_NAME = "tasks/appadapter";
	String getAppName() ;
	TaskController getAppTaskController();
}
