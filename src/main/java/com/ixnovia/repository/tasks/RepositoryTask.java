package com.ixnovia.repository.tasks;

import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Slot;
import EDU.oswego.cs.dl.util.concurrent.WaitFreeQueue;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.tasks.NoSuchTaskException;
import com.ixnovia.tasks.NotOwnerException;
import com.ixnovia.tasks.Owner;
import com.ixnovia.tasks.Task;
import com.ixnovia.tasks.TaskStackException;
import com.ixnovia.tasks.ThreadOwner;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A task backed by a repository folder. Its data lives in a child document named "current", and
 * the mutex held between attach and detach makes the owner its only user.
 */
public class RepositoryTask implements Task {

	final RepositoryTaskController tc;

	final DocumentLink tdocLink;

	final String tid;

	final String user;

	final String descr;

	// task's instance state

	Owner owner;

	/**
	 * Status is a bit set, so a task can be interrupted and finished at the same time.
	 */
	public final static int TASK_STATUS_FINISHED = 0x1;

	public final static int TASK_STATUS_INTERRUPTED = 0x2;

	int status;

	Mutex mutex = new Mutex();

	WaitFreeQueue waiting = new WaitFreeQueue();

	public RepositoryTask(RepositoryTaskController tc, DocumentLink tdoc, String tid, String descr, int status, String user) {

		this.tc = tc;
		this.tdocLink = tdoc;
		this.tid = tid;
		this.status = status;
		this.user = user;
		this.descr = descr;
	}

	/**
	 * Asserts whether the caller of instance instance method (should be) the task owner
	 * 
	 * @param owner
	 * @throws NotOwnerException
	 */
	private void checkOwner(Owner owner) {
		// A null owner means no one is attached, so every caller fails here.
		if (this.owner == null || !this.owner.equals(owner))
			throw new NotOwnerException(tid);
	}

	private void checkDiscarded() throws NoSuchTaskException {
		RepositoryDocument tdoc = null;
		try {
			// A lookup of the task document by id that throws NoSuchActiveException is reported as
			// NoSuchTaskException. The handler is closed even when the lookup fails.
			tdoc = tdocLink.createSession(null, null).getCurrentDocument();
			if (tdoc == null)
				throw new NoSuchTaskException(tid);
			tdoc.getRepositoryHandler().getDocumentById(tdoc.getId());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		} catch (NoSuchActiveException e) {
			throw new NoSuchTaskException(tid);
		} finally {
			if (tdoc != null)
				tdoc.getRepositoryHandler().close();
		}
	}

	private void checkAlive() throws NoSuchTaskException {
		if (!isAlive())
			throw new NoSuchTaskException(tid);
	}

	/**
	 * Returns the task id
	 */
	public String getId() throws NoSuchTaskException {
		// Only the attached owner skips the repository check. Other callers get
		// NoSuchTaskException once the task has been discarded.
		if (!new ThreadOwner().equals(owner))
			checkDiscarded();
		return tid;
	}

	public void setData(Object obj) throws NotOwnerException {
		setData(obj, new ThreadOwner());
	}

	public void setData(Object obj, Owner owner) {
		checkOwner(owner);
		if (obj == null)
			throw new IllegalArgumentException("Task data cannot be null");
		RepositoryFolder tf = null;
		try {
			tf = (RepositoryFolder) tdocLink.createSession(null, null).getCurrentDocument();

			// Each call writes the "current" document again, and getData reads it back. Both sides
			// use UTF-8.
			RepositoryDocument dataDoc = tf.createDocument("current", true);
			OutputStream os = dataDoc.getOutputStream();
			MarshallingUtils.marshallToStream(obj, os, "UTF-8");
			os.close();

		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (MarshallingException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		} finally {
			if (tf != null)
				tf.getRepositoryHandler().close();
		}
	}

	public Object getData() throws NoSuchTaskException {
		RepositoryFolder tf = null;
		try {
			tf = (RepositoryFolder) tdocLink.createSession(null, null).getCurrentDocument();

			RepositoryDocument dataDoc = tf.getDocument("current");
			// A task folder without "current" means setData never completed.
			if (dataDoc == null)
				throw new RuntimeException("Task folder (taskId=" + tid + ") is inconsistent.");

			return UnmarshallFactory.newInstance().unmarshall(dataDoc.getInputStream(), "UTF-8");

		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (MarshallingException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		} finally {
			if (tf != null)
				tf.getRepositoryHandler().close();
		}
	}

	public String getDescription() throws NoSuchTaskException {
		return descr;
	}

	public String getOwner() throws NoSuchTaskException {
		return user;
	}

	/**
	 * Attaches the task instance to the current thread. If thread is already attached to a task, then the new task will push
	 * out older by the thread stack semantic.
	 * 
	 * @throws NoSuchTaskException
	 * @throws TaskStackException
	 */
	public void attach() throws NoSuchTaskException, TaskStackException, InterruptedException {
		attach(new ThreadOwner());
	}

	public void attach(Owner owner) throws NoSuchTaskException, TaskStackException, InterruptedException {
		// This blocks until any other owner detaches. The owner is set before checkAlive, and a
		// finished task clears it and releases the mutex again.
		mutex.acquire();
		this.owner = owner;
		try {
			checkAlive();
		} catch (NoSuchTaskException e) {
			this.owner = null;
			mutex.release();
			throw e;
		}
		tc.pushTask(this, owner);
	}

	public void detach() throws NotOwnerException, NoSuchTaskException {
		detach(new ThreadOwner());
	}

	public void detach(Owner owner) throws NotOwnerException, NoSuchTaskException {
		checkOwner(owner);

		try {
			tc.popTask(this, owner);
		} finally {
			// The owner is cleared and the mutex released even when popTask fails, so the task
			// stays attachable.
			this.owner = null;
			mutex.release();
		}
	}

	/**
	 * Checks if the task status is running
	 */
	public boolean isAlive() {
		return (status & TASK_STATUS_FINISHED) == 0;
	}

	/**
	 * @return Returns true if the task has been interrupted, otherwise returns false
	 */
	public boolean isInterrupted() throws NoSuchTaskException {
		return (status & TASK_STATUS_INTERRUPTED) != 0;
	}

	/**
	 * Sets the task status to finished
	 */
	public void finish() throws NotOwnerException {
		finish(new ThreadOwner());
	}

	public void finish(Owner owner) throws NotOwnerException {
		checkOwner(owner);
		RepositoryFolder tf = null;
		try {
			tf = (RepositoryFolder) tdocLink.createSession(null, null).getCurrentDocument();
			if (tf == null)
				throw new IllegalStateException("Task folder " + tid + " does not exist");
			// The in-memory bit is set before the repository update, so a failure while persisting
			// still leaves isAlive false in this instance.
			status |= TASK_STATUS_FINISHED;
			tc.setStatus(tf, TASK_STATUS_FINISHED);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		} finally {
			if (tf != null)
				tf.getRepositoryHandler().close();
		}
	}

	/**
	 * Interrupts the task (sets the status to interrupted)
	 */
	public void interrupt() throws NoSuchTaskException {
		// Interrupt needs no ownership, only a task that has not finished.
		checkAlive();
		RepositoryFolder tf = null;
		try {
			tf = (RepositoryFolder) tdocLink.createSession(null, null).getCurrentDocument();
			if (tf == null)
				throw new IllegalStateException("Task folder " + tid + " does not exist");
			status |= TASK_STATUS_INTERRUPTED;
			tc.setStatus(tf, TASK_STATUS_INTERRUPTED);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		} finally {
			if (tf != null)
				tf.getRepositoryHandler().close();
		}
	}

	/**
	 * Blocks the caller thread waiting the task to finish (task status to finished)
	 */
	public void join() throws NoSuchTaskException, InterruptedException {
		checkAlive();
		RepositoryDocument d = null;
		try {
			d = tdocLink.createSession(null, null).getCurrentDocument();
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		}
		if (d == null)
			throw new NoSuchTaskException(tid);
		// the task was found, so close the handler
		d.getRepositoryHandler().close();
		// This polls every 3 seconds. Taking the mutex means the check waits until the current
		// owner detaches or waits for a message.
		while (true) {
			mutex.acquire();
			try {
				if (!isAlive())
					return;
			} finally {
				mutex.release();
			}
			Thread.sleep(3000L);
		}
	}

	/**
	 * @param timeout
	 * @return Returns true if the task finished, false if the timeout expired.
	 */
	public boolean join(long timeout) throws NoSuchTaskException, InterruptedException {
		checkAlive();
		RepositoryDocument d = null;
		try {
			d = tdocLink.createSession(null, null).getCurrentDocument();
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		}
		if (d == null)
			throw new NoSuchTaskException(tid);
		// the task was found, so close the handler
		d.getRepositoryHandler().close();

		long start = System.currentTimeMillis();
		while (true) {
			// The full timeout is spent on each mutex attempt, so the total wait can exceed the
			// timeout. Later sleeps halve the remaining time, for example 1000 ms left gives a 500
			// ms sleep.
			boolean succ = mutex.attempt(timeout);
			if (!succ)
				return false;
			try {
				if (!isAlive())
					return true;
			} finally {
				mutex.release();
			}
			long spent = System.currentTimeMillis() - start;
			if (spent > timeout)
				return false;
			Thread.sleep((timeout - spent) / 2);
		}
	}

	/**
	 * Blocks the caller thread waiting for a message (awake call).
	 */
	public Object waitForMessage() throws NotOwnerException, InterruptedException {
		return waitForMessage(new ThreadOwner());
	}

	/**
	 * Blocks the caller thread waiting for a message (awake call).
	 */
	public Object waitForMessage(Owner owner) throws NotOwnerException, InterruptedException {
		return waitForMessageInternal(new NoExpiringWait(), owner);
	}

	/**
	 * Blocks the caller thread waiting an awake (awake call), but if timeout expires then null is returned.
	 * 
	 * @param timeout
	 * @return A null if timeout expired, otherwise the message of the awake call.
	 */
	public Object waitForMessage(long timeout) throws NotOwnerException, InterruptedException {
		return waitForMessage(timeout, new ThreadOwner());
	}

	/**
	 * Blocks the caller thread waiting an awake (awake call), but if timeout expires than null is returned.
	 * 
	 * @param timeout
	 * @return A null if timeout expired, otherwise the message of the awake call.
	 */
	public Object waitForMessage(long timeout, Owner owner) throws NotOwnerException, InterruptedException {
		return waitForMessageInternal(new ExpiringWait(timeout), owner);
	}

	private Object waitForMessageInternal(Wait wt, Owner owner) throws NotOwnerException, InterruptedException {
		checkOwner(owner);
		// The owner is saved because another thread may attach while the mutex is released. It is
		// restored once the mutex has been acquired again.
		Owner saved = this.owner;
		// The wait is queued before the mutex is released, so an awake sent right after the
		// release still finds it.
		waiting.put(wt);
		mutex.release();
		Object msg = wt.take();
		mutex.acquire();
		this.owner = saved;
		return msg;
	}

	/**
	 * One waiting activity is awaken with the given message. If there is no waiting activity, nothing happens.
	 */
	public void awake(Object message) throws NotOwnerException {
		awake(message, new ThreadOwner());
	}

	public void awake(Object message, Owner owner) throws NotOwnerException {
		checkOwner(owner);
		try {
			notifyFirstWaitDoc(message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * All waiting activities are awaken with the given message.
	 */
	public void awakeAll(Object message) throws NotOwnerException {
		awakeAll(message, new ThreadOwner());
	}

	public void awakeAll(Object message, Owner owner) throws NotOwnerException {
		checkOwner(owner);
		try {
			notifyAllWaitDoc(message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void notifyFirstWaitDoc(Object message) throws InterruptedException {
		Wait wt = (Wait) waiting.peek();
		// notify the first wait doc
		while (wt != null) {
			// A waiter whose timeout has already passed refuses the message. It is dropped from
			// the queue and the next one is tried, so a message is lost only when no waiter takes
			// it.
			waiting.take();
			boolean notified = wt.put(message);
			if (notified)
				break;
			wt = (Wait) waiting.peek();
		}
	}

	void notifyAllWaitDoc(Object message) throws InterruptedException {
		Wait wt = (Wait) waiting.peek();
		// notify every wait doc
		while (wt != null) {
			wt = (Wait) waiting.take();
			wt.put(message);
			wt = (Wait) waiting.peek();
		}
	}

	public void discard() {
		// Only a finished task can be discarded.
		if (isAlive())
			throw new IllegalStateException("Task " + tid + " has not finished yet.");
		tc.discard(this);
	}

	interface Wait {

		boolean put(Object msg) throws InterruptedException;

		Object take() throws InterruptedException;
	}

	class NoExpiringWait implements Wait {

		Slot slot = new Slot();

		public boolean put(Object msg) throws InterruptedException {
			// Null is reserved as the timeout result of ExpiringWait, so no wait accepts it as a
			// message.
			if (msg == null)
				throw new IllegalArgumentException("Message cannot be null.");
			slot.put(msg);
			return true;
		}

		public Object take() throws InterruptedException {
			return slot.take();
		}

	}

	class ExpiringWait implements Wait {

		long timeout;

		long start;

		boolean elapsed = false;

		Object msg;

		public ExpiringWait(long timeout) {
			this.timeout = timeout;
		}

		public synchronized boolean put(Object msg) throws InterruptedException {
			if (msg == null)
				throw new IllegalArgumentException("Message cannot be null.");
			// Once take has given up, a late message is refused so that notifyFirstWaitDoc passes
			// it to another waiter.
			if (elapsed)
				return false;
			this.msg = msg;
			notify();
			return true;
		}

		public synchronized Object take() throws InterruptedException {
			if (msg != null)
				return msg;
			// wait(0) blocks without limit, so a zero timeout never expires. A spurious wakeup
			// returns null early.
			wait(timeout);
			if (msg != null)
				return msg;
			elapsed = true;
			return null;
		}
	}

}
