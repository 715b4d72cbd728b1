/*
 * Abstract base for repository proxies that act as a NameRegister and a MessageListener. update
 * ignores every name and value, and message handling is left to subclasses.
 */
package com.ixnovia.repository.proxy;

import com.ixnovia.marshalling.messaging.MessageListener;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;

public abstract class DefaultRepositoryProxy extends AbstractRepositoryProxy implements NameRegister, MessageListener {
	/* (non-Javadoc)
	 * @see com.ixnovia.marshalling.objects.NameRegister#update(java.lang.String, java.lang.Object)
	 */
	public void update(String name, Object value) throws NameRegisterException {
		// no names are registered here
	}

}
