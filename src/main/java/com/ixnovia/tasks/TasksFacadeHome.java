/*
 * EJB home interface whose create() gives clients a remote TasksFacade.
 */
package com.ixnovia.tasks;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TasksFacadeHome extends EJBHome {

    public TasksFacade create()
            throws RemoteException, CreateException;

}
