/*
 * Handle that produces a bean reference on demand. getEJBObject builds a fresh home proxy through
 * the factory and calls its create method reflectively, so every call yields a new bean instance.
 * Reflection failures are wrapped in RuntimeException.
 */
package com.ixnovia.util.ejbmocks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class StatelessSBHandle implements Handle {

	private final Class homeClass;

	private final Class remoteClass;

	private final Class beanClass;

	private final String principal;

	private final Properties environment;

	public StatelessSBHandle(Class homeClass, Class remoteClass,
			Class beanClass, String principal, Properties environment) {
		this.homeClass = homeClass;
		this.remoteClass = remoteClass;
		this.beanClass = beanClass;
		this.principal = principal;
		this.environment = environment;
	}

	public EJBObject getEJBObject() throws RemoteException {
		try {
			EJBHome home = StatelessSBHomeFactory.newInstance()
					.createHomeObject(homeClass, remoteClass, beanClass,
							principal, environment);
			// The proxy class exposes the home interface's public methods, so this finds create
			// only if that interface declares a no-argument create.
			Method create = home.getClass().getMethod("create");
			return (EJBObject) create.invoke(home);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

}
