/*
 * Builds home proxies for stateless session beans. Each call makes a home handle and a bean handle
 * from the same arguments, then a HomeInvocationHandler holding both, and wraps it in a proxy
 * implementing homeClass.
 */
package com.ixnovia.util.ejbmocks;

import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.ejb.EJBHome;

public class StatelessSBHomeFactory {

	private StatelessSBHomeFactory() {
		
	}
	
	public static StatelessSBHomeFactory newInstance() {
		return new StatelessSBHomeFactory();
	}
	
	public EJBHome createHomeObject(Class homeClass, Class remoteClass, Class beanClass, String principal, Properties environment) {
		StatelessHomeHandle homeHandle = new StatelessHomeHandle( homeClass, remoteClass, beanClass, principal, environment );
        StatelessSBHandle handle = new StatelessSBHandle( homeClass, remoteClass, beanClass, principal, environment );
        HomeInvocationHandler h = new HomeInvocationHandler( remoteClass, beanClass, principal, homeHandle, handle, environment );
		// Uses the current thread's context class loader, so homeClass must be an interface
		// visible to that loader.
		return (EJBHome) Proxy.newProxyInstance(Thread
                .currentThread().getContextClassLoader(),
                new Class[] { homeClass },
                h);
	}
}
