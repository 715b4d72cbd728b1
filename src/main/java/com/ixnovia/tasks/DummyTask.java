/*
 * In-memory Task that lives only in this object and never calls a controller. It stores data, a
 * description, an owner and two flags, and performs no ownership checks, waiting or messaging.
 * Every overload taking an Owner behaves exactly like its form without one. TaskMDB uses it for
 * non-persistent work, so data set on it is not kept anywhere else.
 */
package com.ixnovia.tasks;

import java.util.Random;

public class DummyTask implements Task {
	static final Random rnd = new Random();
	/**
	 * The id is built from the time in milliseconds plus a random int; a negative int gives two
	 * dashes in a row, as in dummy-task-1000--42.
	 */
	private final String id = "dummy-task-" + System.currentTimeMillis() + "-" + rnd.nextInt();
	private Object data;
	private Owner owner;
	private boolean interrupted;
	private boolean finished;
	private String descr;

	public DummyTask() {
		// With no description given, the generated id doubles as the description.
		descr = id;
	}

	public DummyTask(String descr, Object data) {
		// This constructor takes the description from the caller, so the generated id is then seen
		// only through getId.
		this.data = data;
		this.descr = descr;
	}

	public String getId() throws NoSuchTaskException {
		return id;
	}

	public void setData(Object obj) throws NotOwnerException {
		data = obj;
	}

	public void setData(Object obj, Owner owner) throws NotOwnerException {
		// The owner argument is ignored; this acts the same as setData(Object).
		data = obj;
	}

	public Object getData() throws NoSuchTaskException {
		return data;
	}

	public String getDescription() throws NoSuchTaskException {
		return descr;
	}

	public String getOwner() throws NoSuchTaskException {
		return owner.toString();
	}

	public void attach() throws NoSuchTaskException, TaskStackException, InterruptedException {
		// Each call replaces any earlier owner with a new ThreadOwner; attaching never fails here.
		owner = new ThreadOwner();
	}

	public void attach(Owner owner) throws NoSuchTaskException, TaskStackException, InterruptedException {
		this.owner = owner;
	}

	public void detach() throws NotOwnerException, NoSuchTaskException {
		owner = null;
	}

	public void detach(Owner owner) throws NotOwnerException, NoSuchTaskException {
		// The owner is cleared whatever owner is passed.
		this.owner = null;
	}

	public void finish() throws NotOwnerException {
		finished = true;
	}

	public void finish(Owner owner) throws NotOwnerException {
		finished = true;
	}

	public void interrupt() throws NoSuchTaskException {
		interrupted = true;
	}

	public boolean isInterrupted() throws NoSuchTaskException {
		return interrupted;
	}

	public boolean isAlive() {
		// Only finish changes this; interrupt does not make the task dead.
		return !finished;
	}

	/**
	 * Returns at once, because nothing runs in the background to wait for.
	 */
	public void join() throws NoSuchTaskException, InterruptedException {
	}

	public boolean join(long timeout) throws NoSuchTaskException, InterruptedException {
		// Always reports that the join did not complete.
		return false;
	}

	public Object waitForMessage() throws NotOwnerException, InterruptedException {
		// Returns null at once instead of blocking; the awake methods below deliver nothing.
		return null;
	}

	public Object waitForMessage(Owner owner) throws NotOwnerException, InterruptedException {
		return null;
	}

	public Object waitForMessage(long timeout) throws NotOwnerException, InterruptedException {
		return null;
	}

	public Object waitForMessage(long timeout, Owner owner) throws NotOwnerException, InterruptedException {
		return null;
	}

	public void awake(Object message) throws NotOwnerException {

	}

	public void awake(Object message, Owner owner) throws NotOwnerException {
	}

	public void awakeAll(Object message) throws NotOwnerException {
	}

	public void awakeAll(Object message, Owner owner) throws NotOwnerException {
	}

    public void discard() {
    }

}
