/*
 * Session bean behind TasksFacade that serves each call from the process-wide TaskController
 * singleton. Each task operation first resolves the id with getTask under the caller's
 * credentials, then calls the same-named method on the Task it gets back. Results that are tasks
 * are returned as ids, since the remote interface passes only strings. Apart from the session
 * context it keeps no state, and its lifecycle callbacks do nothing.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TasksFacadeEJB implements SessionBean {


    /**
     * Given by the container through setSessionContext.
     */
    SessionContext ctx;

    /**
     * Nothing is acquired or cached per instance, so activation, passivation, creation and removal
     * need no work.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
        this.ctx = sessionContext;
    }

    public String createTask(String description, Object data, UserCredentials uc) throws TaskCreationException, NoSuchTaskException {
        // Only the new task's id leaves the server; the Task object stays in the controller.
        return  TaskController.getInstance().createTask(description, data, uc).getId();
    }

    public String getTask(String tid, UserCredentials uc) throws NoSuchTaskException {
        return TaskController.getInstance().getTask(tid,uc).getId();
    }

    public String cloneTask(String prototypeTid, UserCredentials uc) throws NoSuchTaskException, TaskCreationException {
        // The prototype is looked up first with the same credentials, so a prototype that is
        // unknown or not visible to this caller raises NoSuchTaskException before any clone is
        // attempted.
        Task prototype = TaskController.getInstance().getTask(prototypeTid, uc);
        return TaskController.getInstance().cloneTask(prototype, uc).getId();
    }

    public String getCurrentTask(UserCredentials uc, Owner owner) throws NoSuchTaskException {
        return TaskController.getInstance().getCurrentTask(uc, owner).getId();
    }

    public Set getTasks(UserCredentials uc) throws NoSuchTaskException {
        // Each element is cast to Task below; any other element type would raise
        // ClassCastException.
        Set tasks = TaskController.getInstance().getTasks(uc);
        // LinkedHashSet keeps the order in which the controller's set iterates, drops duplicate
        // ids, and gives an empty set when there are no tasks.
        Set taskIds = new LinkedHashSet();
        for (Iterator i = tasks.iterator(); i.hasNext();) {
            Task t = (Task)i.next();
            taskIds.add(t.getId());
        }
        return taskIds;
    }

    public void reload(UserCredentials uc) throws RemoteException {
        TaskController.getInstance().reload(uc);
    }

    public void cleanup(UserCredentials uc) {
        TaskController.getInstance().cleanup(uc);
    }

    public void reset(UserCredentials uc) {
        TaskController.getInstance().reset(uc);
    }

    public void attach(String tid, UserCredentials uc, Owner owner) throws NoSuchTaskException, InterruptedException {
        // The lookup comes before the task call, so an unknown tid fails with NoSuchTaskException
        // and nothing is done to any task; every task operation below follows this pattern.
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.attach(owner);
    }

    public void detach(String tid, UserCredentials uc, Owner owner) throws NoSuchTaskException, NotOwnerException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.detach(owner);
    }

    public void awake(String tid, Object message, UserCredentials uc, Owner owner) throws NoSuchTaskException, NotOwnerException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.awake(message, owner);
    }

    public void awakeAll(String tid, Object message, UserCredentials uc, Owner owner) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.awakeAll(message, owner);
    }

    public void discard(String tid, UserCredentials uc) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.discard();
    }

    public void finish(String tid, UserCredentials uc, Owner owner) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.finish(owner);
    }

    public Object getData(String tid, UserCredentials uc) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.getData();
    }

    /**
     * Also declares the security package's SecurityException, which the TasksFacade signature does
     * not list.
     */
    public String getDescription(String tid, UserCredentials uc) throws NoSuchTaskException, com.ixnovia.security.SecurityException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.getDescription();
    }

    public void interrupt(String tid, UserCredentials uc) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.interrupt();
    }

    public boolean isAlive(String tid, UserCredentials uc) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.isAlive();
    }

    public boolean isInterrupted(String tid, UserCredentials uc) throws NoSuchTaskException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.isInterrupted();
    }

    public boolean join(String tid, long timeout, UserCredentials uc) throws NoSuchTaskException, InterruptedException {
        // The timeout is handed to the task unchanged, and its boolean is returned to the remote
        // caller.
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.join(timeout);
    }

    public void join(String tid, UserCredentials uc) throws NoSuchTaskException, InterruptedException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.join();
    }

    public void setData(String tid, Object obj, UserCredentials uc, Owner owner) throws NoSuchTaskException, NotOwnerException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        task.setData(obj, owner);
    }

    public Object waitForMessage(String tid, UserCredentials uc, Owner owner) throws NoSuchTaskException, InterruptedException, NotOwnerException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.waitForMessage(owner);
    }

    public Object waitForMessage(String tid, long timeout, UserCredentials uc, Owner owner) throws NoSuchTaskException, InterruptedException, NotOwnerException {
        Task task = TaskController.getInstance().getTask(tid, uc);
        return task.waitForMessage(timeout, owner);
    }
}
