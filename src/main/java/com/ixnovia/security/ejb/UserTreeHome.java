package com.ixnovia.security.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the UserTree bean.
 */
public interface UserTreeHome extends EJBHome {
    /**
     * The bean's ejbCreate is empty, so creation does no repository work.
     */
    public UserTree create() throws RemoteException, CreateException;
}
