/*
 * Identifies an owner by a thread, by default the constructing thread; two owners are equal
 * exactly when they wrap the same thread.
 */
package com.ixnovia.tasks;

public class ThreadOwner implements Owner {
	final Thread ownerThread;
	public ThreadOwner() {this.ownerThread = Thread.currentThread();}
	public ThreadOwner(Thread t) {this.ownerThread = t;}
	public int hashCode() {return this.ownerThread.hashCode();}
	public boolean equals(Object obj) {
		if (obj instanceof ThreadOwner)
			return this.ownerThread.equals(((ThreadOwner)obj).ownerThread);
		return false;
	}
}
