/*
 * Home handle that keeps the arguments needed to rebuild a home. Each getEJBHome call asks the
 * factory for a new home proxy, so repeated calls return distinct proxies over the same classes,
 * principal and environment.
 */
package com.ixnovia.util.ejbmocks;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

public class StatelessHomeHandle implements HomeHandle {

    private final Class homeClass;
    private final Class remoteClass;
    private final Class beanClass;
    
	private final String principal;

	private final Properties environment;

    public StatelessHomeHandle(Class homeClass, Class remoteClass, Class beanClass, String principal, Properties environment) {
		this.homeClass = homeClass;
        this.remoteClass = remoteClass;
        this.beanClass = beanClass;
		this.principal = principal;
		this.environment = environment;
	}

    public EJBHome getEJBHome() throws RemoteException {
        return StatelessSBHomeFactory.newInstance().createHomeObject(homeClass, remoteClass, beanClass, principal, environment);
	}
	
}
