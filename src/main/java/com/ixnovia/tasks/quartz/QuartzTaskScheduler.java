package com.ixnovia.tasks.quartz;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.TaskSchedulerException;

import java.util.Date;

import javax.jms.Queue;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * Implements task scheduling, trigger and unschedule facilities required to manage
 * how and when task's must be scheduled
 */
public abstract class QuartzTaskScheduler extends TaskScheduler {
	
	Scheduler sch;
	
	protected abstract Scheduler loadScheduler();
	
	protected Scheduler getScheduler() {
		// The scheduler is loaded on first use without synchronization, so two threads calling
		// this together can each call loadScheduler.
		if (sch == null) sch = loadScheduler();
		return sch;
	}
	
	/**
	 * Start the scheduler service 
	 */
	public void start()  throws TaskSchedulerException {
		try {
			getScheduler().start();
		} catch (SchedulerException e) {
			throw new TaskSchedulerException(e);
		}
	}
	
	/**
	 * Shutdown the scheduler service
	 */
	public void stop()  throws TaskSchedulerException {
		try {
			getScheduler().shutdown();
		} catch (SchedulerException e) {
			throw new TaskSchedulerException(e);
		}
	}
	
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
	public void schedule(String taskName, Date date, Queue queue, TaskQueueConnectionFactory conFactory, UserCredentials uc, String executor, Object initialData, String description, boolean persistent) throws TaskSchedulerException {
		JobDetail jd = 
			TaskJob.newJobDetail(taskName, queue, conFactory, uc, executor, initialData, description, persistent);
		try {
			// This fires once at the given date with zero repeats and no end time; the trigger
			// name is the task name plus "Trigger", and unschedule builds the same name.
			getScheduler().scheduleJob(jd, new SimpleTrigger(taskName + "Trigger", TaskJob.GROUP + "TriggerGroup", date, null, 0, 0L));
		} catch (SchedulerException e) {
			throw new TaskSchedulerException(e);
		}
	}		
	
	/**
	 * UnSchedule a task previously scheduled 
	 * @param taskName Define the corresponding scheduled task name
	 */
	public void unschedule(String taskName) throws TaskSchedulerException {
		try {
			// The trigger name and group must match the ones built in schedule, or the trigger is
			// not found.
			getScheduler().unscheduleJob(taskName + "Trigger", TaskJob.GROUP + "TriggerGroup");
		} catch (SchedulerException e) {
			throw new TaskSchedulerException(e);			
		}
	}
}
