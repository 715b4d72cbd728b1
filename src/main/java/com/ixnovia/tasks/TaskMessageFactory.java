/*
 * Builds the JMS ObjectMessage that TaskMDB consumes, carrying all values in a single
 * TaskDescription body.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class TaskMessageFactory {

	public static final String EXECUTOR_CLASS_PROPERTY = "executorClass";

	public static final String INITIAL_DATA_PROPERTY = "initialData";

	public static final String DESCRIPTION_PROPERTY = "description";

	public static final String CREDENTIALS_PROPERTY = "credentials";

	/**
	 * Arguments arrive in a different order from the TaskDescription constructor: initialData
	 * comes before description here, and credentials move to fourth place.
	 */
	public static ObjectMessage create(Session session,
			Class executorClass, UserCredentials uc,
			Object initialData, String description, boolean persistent) throws JMSException {
		ObjectMessage om = session.createObjectMessage();
		TaskDescription td = new TaskDescription(executorClass, description, initialData, uc, persistent);
		om.setObject(td);
		return om;
	}

}
