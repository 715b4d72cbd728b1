/*
 * Quartz job that, when its trigger fires, turns the parameters stored by newJobDetail into a task
 * submission message and sends it to a JMS queue. Both methods must use the same job data map
 * keys, so renaming a key in one requires renaming it in the other. The connection comes from the
 * stored connection factory, and JMS or class loading failures are logged and rethrown as
 * JobExecutionException.
 */
package com.ixnovia.tasks.quartz;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.TaskMessageFactory;
import com.ixnovia.util.Log;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TaskJob implements Job {

	/**
	 * Job data map keys shared by newJobDetail and execute.
	 */
	public static final String TASK_QUEUE = "TASK_QUEUE";
	public static final String USER_CREDENTIALS = "USER_CREDENTIALS";
	public static final String EXECUTOR_CLASS = "EXECUTOR_CLASS";
	public static final String INITIAL_DATA = "INITIAL_DATA";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String PERSISTENT_TASK_DATA = "PERSISTENT_TASK_DATA";
	
	/**
	 * Group for every job created here; QuartzTaskScheduler appends TriggerGroup to it to name the
	 * trigger group.
	 */
	public static final String GROUP = "com.ixnovia.tasks.quartz.group";
	
	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */	
	public void execute(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		// The connection is closed in the finally block, which also closes its session and sender.
		Queue queue;
        QueueSession queueSession;
        // Starts as null so the finally block can tell whether newConnection succeeded; if it
        // threw, there is nothing to close.
        QueueConnection queueConnection = null;
        QueueSender queueSender;
        TaskQueueConnectionFactory conFact;

		try {
			JobDetail jd = jobExecutionContext.getJobDetail();
			queue = (Queue)jd.getJobDataMap().get(TASK_QUEUE);
			conFact = (TaskQueueConnectionFactory)jd.getJobDataMap().get(TaskQueueConnectionFactory.TASK_QUEUE_CONNECTION_FACTORY);
			queueConnection = conFact.newConnection();
			UserCredentials uc = (UserCredentials)jd.getJobDataMap().get(USER_CREDENTIALS);
			String execClassName = jd.getJobDataMap().getString(EXECUTOR_CLASS);
			// The executor class must be loadable when the job runs, otherwise
			// ClassNotFoundException ends the job.
			Class execClass = Class.forName(execClassName);
			Object initData = jd.getJobDataMap().get(INITIAL_DATA);
			String descr = jd.getJobDataMap().getString(DESCRIPTION);
			boolean persistentTaskData = jd.getJobDataMap().getBoolean(PERSISTENT_TASK_DATA);
			
			queueConnection.start();
			// Non-transacted session with automatic acknowledgement, so the send takes effect
			// without a commit.
			queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			queueSender = queueSession.createSender(queue);
			ObjectMessage omsg = TaskMessageFactory.create(queueSession, execClass, uc, initData, descr, persistentTaskData);
			queueSender.send(omsg);
			
			// The connection is stopped here and closed in the finally block, which also closes the session.
			queueConnection.stop();
			queueSender.close();
			
		} catch (JMSException e) {
			Log.err(e);
			throw new JobExecutionException(e);
		} catch (ClassNotFoundException e) {
			Log.err(e);
			throw new JobExecutionException(e);
		} finally {
			if (queueConnection != null) {
				try {
					queueConnection.close();
				} catch (JMSException e) {
					Log.err(e);
				}
			}
		}
	}
	
	public static JobDetail newJobDetail(String taskName, Queue queue, TaskQueueConnectionFactory conFactory, UserCredentials uc, String executor, Object initialData, String description, boolean persistent) {
		// Jobs are named by taskName within GROUP.
		JobDetail jd = new JobDetail(taskName, GROUP, TaskJob.class);
		jd.getJobDataMap().put(TASK_QUEUE, queue);
		jd.getJobDataMap().put(TaskQueueConnectionFactory.TASK_QUEUE_CONNECTION_FACTORY, conFactory);
		jd.getJobDataMap().put(USER_CREDENTIALS, uc);
		jd.getJobDataMap().put(EXECUTOR_CLASS, executor);
		jd.getJobDataMap().put(INITIAL_DATA, initialData);
		jd.getJobDataMap().put(DESCRIPTION, description);
		// Stored as a Boolean object, which execute reads back with getBoolean.
		jd.getJobDataMap().put(PERSISTENT_TASK_DATA, new Boolean(persistent));
		return jd;
	}
	
}
