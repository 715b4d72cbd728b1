/*
 * Remote EJB interface to the task service, in which tasks are named by string id instead of being
 * passed as objects. Every method takes the caller's credentials and declares RemoteException, as
 * an EJBObject method must. Reference operations yield task ids, world operations act on the
 * controller as a whole, and task operations act on the one task named by tid. TaskStub turns
 * these task operations back into the Task interface.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBObject;

public interface TasksFacade extends EJBObject {

    /**
     * Environment-relative JNDI name, under the component's own java:comp/env namespace, where
     * clients look up this bean's home.
     */
    String JNDI_PATH = "java:comp/env/ejb/TasksFacade";

    /// REFERENCE OPERATIONS

    public String   createTask(String description, Object data, UserCredentials uc)
            throws RemoteException, TaskCreationException, NoSuchTaskException;

    /**
     * Returns the id of the task found for tid and these credentials, so a successful call
     * confirms the task can be reached with them.
     */
    public String   getTask(String tid, UserCredentials uc)
            throws RemoteException, NoSuchTaskException;

    public String   cloneTask(String prototypeTid, UserCredentials uc)
            throws RemoteException, NoSuchTaskException, TaskCreationException;

    /**
     * The Owner argument tells the server whose current task is wanted.
     */
    public String   getCurrentTask(UserCredentials uc, Owner owner)
            throws RemoteException, NoSuchTaskException;

    /**
     * Raw Set of task id strings, not Task objects, so its elements can be used for getTask and
     * the other id-based calls.
     */
    public Set getTasks(UserCredentials uc)
            throws RemoteException, NoSuchTaskException;

    /// WORLD OPERATIONS

    public void reload(UserCredentials uc) throws RemoteException;
    public void reset(UserCredentials uc) throws RemoteException;
    public void cleanup(UserCredentials uc) throws RemoteException;


    /// TASK OPERATIONS

    public void   attach(String tid, UserCredentials uc, Owner owner)
            throws RemoteException,
            NoSuchTaskException,
            InterruptedException;

    /**
     * Owner-taking operations use the owner to decide whose hold on the task is changed or
     * checked.
     */
    public void   detach(String tid, UserCredentials uc, Owner owner)
            throws RemoteException,
            NoSuchTaskException;

    public void   awake(String tid, Object message, UserCredentials uc, Owner owner)
            throws RemoteException,
            NoSuchTaskException;

    public void   awakeAll(String tid, Object message, UserCredentials uc, Owner owner)
            throws RemoteException,
            NoSuchTaskException;

    public void   discard(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    public void   finish(String tid, UserCredentials uc, Owner owner)
            throws RemoteException,
                   NoSuchTaskException;

    public Object getData(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    public String getDescription(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    public void   interrupt(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    public boolean isAlive(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    public boolean isInterrupted(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException;

    /**
     * Timed join; the boolean is the server-side Task.join(timeout) result, while the untimed join
     * below returns nothing.
     */
    public boolean join(String tid, long timeout, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException,
                   InterruptedException;

    public void    join(String tid, UserCredentials uc)
            throws RemoteException,
                   NoSuchTaskException,
                   InterruptedException;

    public void   setData(String tid, Object obj, UserCredentials uc, Owner owner)
            throws RemoteException,
                   NoSuchTaskException;

    /**
     * Blocks on the server until the task's waitForMessage returns; the timed overload below
     * passes its timeout through.
     */
    public Object waitForMessage(String tid, UserCredentials uc, Owner owner)
            throws RemoteException,
                   NoSuchTaskException,
                   InterruptedException;

    public Object waitForMessage(String tid, long timeout, UserCredentials uc, Owner owner)
            throws RemoteException,
                   NoSuchTaskException,
                   InterruptedException;
}
