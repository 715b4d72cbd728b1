/*
 * EJB home interface whose create method obtains a RepositoryProxy bean.
 */
package com.ixnovia.repository.impl.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RepositoryProxyHome extends EJBHome {

	public RepositoryProxy create() throws RemoteException, CreateException;

}
