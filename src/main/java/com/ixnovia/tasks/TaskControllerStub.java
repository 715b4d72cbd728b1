/*
 * Client-side TaskController that forwards each call to a remote TasksFacade EJB and wraps the
 * task ids it returns in TaskStub objects. The facade comes either from a JNDI lookup of its home
 * followed by create, or is passed in directly. For calls without an explicit Owner, it binds one
 * UniqueOwner to each calling thread, kept in a synchronized map until reset. Most methods rethrow
 * a RemoteException as a RuntimeException built from its cause.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.Log;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class TaskControllerStub extends TaskController {

    TasksFacade facade;

    public TaskControllerStub() throws NamingException, CreateException, RemoteException {
        // The context uses the JVM system properties as its environment.
        InitialContext ctx = new InitialContext(System.getProperties());

        Object result = ctx.lookup("java:comp/env/ejb/TasksFacade");
        // PortableRemoteObject.narrow is needed to cast an RMI-IIOP remote reference to the home
        // interface.
        TasksFacadeHome ctrlHome = (TasksFacadeHome) PortableRemoteObject.narrow(result, TasksFacadeHome.class);
        facade = ctrlHome.create();
    }

    /**
     * Keys are Thread objects; an entry is added the first time a thread asks for its owner and
     * removed only by reset.
     */
    Map owners2thread = Collections.synchronizedMap(new HashMap());

    /**
     * The first call on a thread creates and stores a UniqueOwner, and later calls on that thread
     * return the same one. This gives getCurrentTask(UserCredentials) a stable owner per thread.
     */
    Owner getThreadBoundOwner() {
        Owner owner;
        if (owners2thread.containsKey(Thread.currentThread()))
            owner = (Owner) owners2thread.get(Thread.currentThread());
        else {
            owner = new UniqueOwner();
            owners2thread.put(Thread.currentThread(), owner);
        }
        return owner;
    }

    public TaskControllerStub(TasksFacade facade) {
        this.facade = facade;
    }

    public Task createTask(String description, Object data, UserCredentials uc) throws TaskCreationException {
        String tid;
        try {
            tid = facade.createTask(description, data, uc);
            // Only createTask passes the description into TaskStub; the other methods build stubs
            // from the id and credentials alone.
            return new TaskStub(this, tid, description, uc);
        } catch (RemoteException e) {
            // The RuntimeException wraps the remote cause, not the RemoteException itself.
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            // NoSuchTaskException is not in this method's throws clause, so it is wrapped
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public Task cloneTask(Task prototype, UserCredentials uc) throws TaskCreationException, NoSuchTaskException {
        String tid;
        try {
            tid = facade.cloneTask(prototype.getId(), uc);
            return new TaskStub(this, tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            // Declared by cloneTask, so it passes through unchanged.
            throw e;
        }
    }

    public Task getCurrentTask(UserCredentials uc, Owner owner) {
        String tid;
        try {
            tid = facade.getCurrentTask(uc, owner);
            return new TaskStub(this, tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Task getTask(String taskId, UserCredentials uc) throws NoSuchTaskException {
        String tid;
        try {
            tid = facade.getTask(taskId, uc);
            return new TaskStub(this, tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw e;
        }
    }

    public Task getCurrentTask(UserCredentials uc) {
        String tid;
        try {
            // Uses the owner bound to the calling thread, so repeated calls from one thread ask
            // the facade with the same owner.
            tid = facade.getCurrentTask(uc, getThreadBoundOwner());
            return new TaskStub(this, tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Set getTasks(UserCredentials uc) {
        Set tids;
        try {
            tids = facade.getTasks(uc);
            // A LinkedHashSet keeps the order in which the facade's set iterates the ids.
            Set tasks = new LinkedHashSet();
            for (Iterator iterator = tids.iterator(); iterator.hasNext();) {
                String tid = (String) iterator.next();
                tasks.add(new TaskStub(this, tid, uc));
            }
            return tasks;
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public TasksFacade getFacade() {
        return facade;
    }

    public void reload(UserCredentials uc) {
        try {
            facade.reload(uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public void cleanup(UserCredentials uc) {
        try {
            facade.cleanup(uc);
        } catch (RemoteException e) {
        	// Only cleanup logs the remote failure before rethrowing.
        	Log.err(e);
            throw new RuntimeException(e.getCause());
        }
    }

    public void reset(UserCredentials uc) {
        try {
            facade.reset(uc);
            // Thread-bound owners are dropped only after the remote reset succeeds; if the facade
            // throws, the map is kept.
            owners2thread.clear();
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

}
