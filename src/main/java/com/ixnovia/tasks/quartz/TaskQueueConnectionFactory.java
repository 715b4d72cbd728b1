package com.ixnovia.tasks.quartz;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * Generate new queue connection object to be used to send task submission messages 
 *
 */
public interface TaskQueueConnectionFactory extends Serializable {
	/**
	 * Job data map key under which TaskJob stores and reads the factory; the value differs from
	 * the constant's name.
	 */
	public static final String TASK_QUEUE_CONNECTION_FACTORY = "CONNECTION_FACTORY";
	
	/**
	 * Get a new queue connection object ready to be used to send task submission 
	 */
	public QueueConnection newConnection() throws JMSException;
}
