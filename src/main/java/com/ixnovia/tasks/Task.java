/*
 * Contract for a unit of work that a holder attaches to, updates, finishes and detaches from. Most
 * operations come in two forms, one acting for the implicit caller and one for an explicit Owner.
 * Besides access to data and description, it offers joining, interruption and passing messages
 * between waiters and wakers.
 */
package com.ixnovia.tasks;

public interface Task {

    public String getId() throws NoSuchTaskException;

    /**
     * NotOwnerException is unchecked, so callers are not forced to handle it here.
     */
    public void setData(Object obj) throws NotOwnerException;

    public void setData(Object obj, Owner owner) throws NotOwnerException;

	public Object getData() throws NoSuchTaskException;

    public String  getDescription() throws NoSuchTaskException;

    public String getOwner() throws NoSuchTaskException;

    public void attach() throws NoSuchTaskException, TaskStackException, InterruptedException;

    /**
     * TaskStackException signals that tasks must be detached in the reverse order of attaching, so
     * nested attaches unwind last first.
     */
    public void attach(Owner owner) throws NoSuchTaskException,  TaskStackException, InterruptedException;

    public void detach() throws NotOwnerException, NoSuchTaskException;

    public void detach(Owner owner) throws NotOwnerException, NoSuchTaskException;

    /**
     * Finishing declares only NotOwnerException, unlike most members, which may also report a
     * missing task.
     */
    public void finish()  throws NotOwnerException;
    public void finish(Owner owner) throws NotOwnerException;

    public  void interrupt() throws NoSuchTaskException;

    public boolean isInterrupted()  throws NoSuchTaskException;

    /**
     * Declares no exceptions, so it can be polled without handling a missing task.
     */
    public boolean isAlive();

    public void join() throws NoSuchTaskException, InterruptedException;

    /**
     * The boolean result lets callers tell a completed join from a timeout.
     */
    public boolean join(long timeout) throws NoSuchTaskException, InterruptedException;

    public Object waitForMessage() throws  NotOwnerException, InterruptedException;

    public Object waitForMessage(Owner owner) throws  NotOwnerException, InterruptedException;

    public Object waitForMessage(long timeout) throws  NotOwnerException, InterruptedException;
    
    public Object waitForMessage(long timeout, Owner owner) throws  NotOwnerException, InterruptedException;

    public void awake(Object message) throws NotOwnerException;
    
    public void awake(Object message, Owner owner) throws NotOwnerException;

    public void awakeAll(Object message) throws NotOwnerException;
   
    public void awakeAll(Object message, Owner owner) throws NotOwnerException;

    public void discard() ;
	
}
