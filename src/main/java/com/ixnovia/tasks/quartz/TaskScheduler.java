package com.ixnovia.tasks.quartz;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.TaskSchedulerException;

import java.util.Date;

import javax.jms.Queue;

/**
 * Implements task scheduling, trigger and unschedule facilities required to manage
 * how and when task's must be scheduled
 */
public abstract class TaskScheduler {
	
	/**
	 * Key names for scheduler settings and job data; several match the key constants in TaskJob.
	 */
	public static final String QUEUE_NAME = "QUEUE_NAME";
	public static final String QUEUE_FACTORY = "QUEUE_FACTORY";
	public static final String JNDI_ENVIRONMENT = "JNDI_ENVIRONMENT";
	public static final String USER_CREDENTIALS = "USER_CREDENTIALS";
	public static final String EXECUTOR_CLASS = "EXECUTOR_CLASS";
	public static final String INITIAL_DATA = "INITIAL_DATA";
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	 * Name under which the scheduler service is expected to be found in JNDI.
	 */
	public static final String TASK_SCHEDULER_SERVICE_JNDI_PATH = "scheduler";
	
	/**
	 * Start the scheduler service 
	 */
	public abstract void start() throws TaskSchedulerException;
	
	/**
	 * Shutdown the scheduler service
	 */
	public abstract void stop() throws TaskSchedulerException;
	
	/**
	 * Schedule a task for execution in time given by date parameter
	 * @param taskName The scheduled task name
	 * @param date Defines when time to execute the task 
	 * @param queue The queue the task submission is sent to
	 * @param conFactory Object that allow to acquire a JMS connection 
	 * @param uc Credential for task submission
	 * @param executor The class name of the corresponding task executor
	 * @param initialData The task initial data
	 * @param description The task description
	 * @param persistent Whether the task data is persistent
	 * @throws TaskSchedulerException
	 */
	public abstract void schedule(String taskName, Date date, Queue queue, TaskQueueConnectionFactory conFactory, UserCredentials uc, String executor, Object initialData, String description, boolean persistent) throws TaskSchedulerException;
	
	/**
	 * UnSchedule a task previously scheduled 
	 * @param taskName Define the corresponding scheduled task name
	 */
	public abstract void unschedule(String taskName) throws TaskSchedulerException;
}
