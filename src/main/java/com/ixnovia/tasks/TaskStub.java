/*
 * Client-side Task that runs most operations on a remote TasksFacade, naming the task by its id
 * and sending the stored credentials with each call. Each overload without an Owner argument asks
 * the controller for the owner bound to the calling thread, then makes the same facade call as its
 * Owner-taking twin. A RemoteException is rethrown as a RuntimeException that wraps the remote
 * exception's cause, so callers of Task never see RemoteException. Where a method's signature
 * lacks NoSuchTaskException, that exception is wrapped the same way. The description is cached
 * after the first fetch, and getId and getOwner make no remote call.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.rmi.RemoteException;

public class TaskStub implements Task {

    /**
     * The controller's facade reference, copied once in the constructor; every remote call except
     * the description fetch goes through it.
     */
    private final TasksFacade facade;
    /**
     * Task id on the server side; it is the first argument of every facade call this stub makes.
     */
    private final String tid;
    /**
     * Credentials sent with every facade call; getOwner also answers from them.
     */
    private final UserCredentials uc;
    /**
     * Controller that supplies the thread-bound owner for the overloads that take no Owner.
     */
    private final TaskControllerStub tc;

    /**
     * Cached description; null means it has not been fetched yet, so a server that returns null is
     * asked again on each getDescription call.
     */
    private String descr;

    /**
     * A non-null descr saves the first remote getDescription call.
     */
    public TaskStub(TaskControllerStub tc, String tid, String descr, UserCredentials uc) {
        this.tc = tc;
        this.facade = tc.facade;
        this.tid = tid;
        this.uc = uc;
        this.descr = descr;
    }

    /**
     * Leaves the description null, so getDescription fetches it on first use.
     */
    public TaskStub(TaskControllerStub tc, String tid, UserCredentials uc) {
        this(tc, tid, null, uc);
    }

    public void attach(Owner owner) throws NoSuchTaskException, TaskStackException, InterruptedException {
        try {
            facade.attach(tid,uc,owner);
        } catch (RemoteException e) {
            // Wrapping the cause, not the RemoteException itself, hands the caller the server-side
            // failure directly.
            throw new RuntimeException(e.getCause());
        }
    }

    public void attach() throws NoSuchTaskException, TaskStackException, InterruptedException {
        try {
            // getThreadBoundOwner is evaluated on the calling thread at call time, so the same
            // stub attaches a different owner when used from another thread.
            facade.attach(tid,uc,tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public void awake(Object message, Owner owner) throws NotOwnerException {
        try {
            facade.awake(tid, message, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void awake(Object message) throws NotOwnerException {
        try {
            facade.awake(tid, message, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            // Only this overload unwraps a remote NotOwnerException and rethrows it as itself, so
            // the caller can catch it under its own type; any other cause is wrapped as a
            // RuntimeException.
            if (e.getCause() instanceof NotOwnerException) {
                throw (NotOwnerException)e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void awakeAll(Object message, Owner owner) throws NotOwnerException {
        try {
            facade.awakeAll(tid, message, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void awakeAll(Object message) throws NotOwnerException {
        try {
            facade.awakeAll(tid, message, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void detach(Owner owner) throws NotOwnerException, NoSuchTaskException {
        try {
            facade.detach(tid, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            // NoSuchTaskException is passed on unchanged, since both detach overloads declare it.
            throw e;
        }
    }

    public void detach() throws NotOwnerException, NoSuchTaskException {
        try {
            facade.detach(tid, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }

    }

    public void discard() {
        try {
            facade.discard(tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void finish(Owner owner) throws NotOwnerException {
        try {
            facade.finish(tid, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public void finish() throws NotOwnerException {
        try {
            facade.finish(tid, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Object getData() throws NoSuchTaskException {
        try {
            return facade.getData(tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public String getDescription() throws NoSuchTaskException {
        if (descr == null) {
            try {
                // Reads tc.facade at call time instead of the cached facade field; the result is
                // stored, so later calls make no remote request.
                descr = tc.facade.getDescription(tid, uc);
            } catch (RemoteException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return descr;
    }

    public String getOwner() throws NoSuchTaskException {
        // Answered from the credentials held by this stub, not from the server, so
        // NoSuchTaskException never arises here.
        return uc.getName();
    }

    public String getId() throws NoSuchTaskException {
        // Returns the id given at construction without checking that the task still exists.
        return tid;
    }

    public void interrupt() throws NoSuchTaskException {
        try {
            facade.interrupt(tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public boolean isAlive() {
        try {
            return facade.isAlive(tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            // isAlive declares no checked exceptions, so a missing task surfaces as a
            // RuntimeException instead of a false result.
            throw new RuntimeException(e);
        }
    }

    public boolean isInterrupted() throws NoSuchTaskException {
        try {
            return facade.isInterrupted(tid, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public boolean join(long timeout) throws NoSuchTaskException, InterruptedException {
        try {
            // The timeout goes to the server unchanged, and the boolean returned is the
            // server-side join(timeout) result.
            return facade.join(tid, timeout, uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public void join() throws NoSuchTaskException, InterruptedException {
        try {
            facade.join(tid,uc);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public void setData(Object obj, Owner owner) throws NotOwnerException {
        try {
            facade.setData(tid, obj, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            // setData does not declare NoSuchTaskException, so an unknown id is wrapped; a missing
            // task and a remote failure both arrive as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public void setData(Object obj) throws NotOwnerException {
        try {
            facade.setData(tid, obj, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Object waitForMessage(Owner owner) throws NotOwnerException, InterruptedException {
        try {
            // Blocks for as long as the server-side waitForMessage does, and returns the object it
            // yields.
            return facade.waitForMessage(tid, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Object waitForMessage() throws NotOwnerException, InterruptedException {
        try {
            return facade.waitForMessage(tid, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Object waitForMessage(long timeout, Owner owner) throws NotOwnerException, InterruptedException {
        try {
            // Timeout variant: the value goes to the server unchanged, and the object returned is
            // the server's result.
            return facade.waitForMessage(tid, timeout, uc, owner);
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }

    public Object waitForMessage(long timeout) throws NotOwnerException, InterruptedException {
        try {
            return facade.waitForMessage(tid, timeout, uc, tc.getThreadBoundOwner());
        } catch (RemoteException e) {
            throw new RuntimeException(e.getCause());
        } catch (NoSuchTaskException e) {
            throw new RuntimeException(e);
        }
    }
}
