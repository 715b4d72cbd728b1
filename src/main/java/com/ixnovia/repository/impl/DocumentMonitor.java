/*
 * Process-wide holder of DocumentMonitorListener callbacks with an on/off flag. Package code calls
 * the fire methods, and each one invokes every registered listener in registration order while
 * holding the list's lock. The fire methods do not consult the on flag themselves.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

/**
 * Singleton class. Only one instance must be created
 */
public class DocumentMonitor {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final DocumentMonitor instance = new DocumentMonitor();

	public static DocumentMonitor getInstance() {
		return instance;
	}

	/**
	 * Guarded by its own monitor in add, remove and every fire method.
	 */
	private final java.util.List listeners = new java.util.ArrayList();
	/**
	 * Read and written without synchronization, and not read by the fire methods.
	 */
	private boolean on = false;

	public void addListener(final DocumentMonitorListener l) {
		synchronized( this.listeners ) {
			this.listeners.add(l);
		}
	}

	public void removeListener(final DocumentMonitorListener l) {
		synchronized( this.listeners ) {
			this.listeners.remove(l);
		}
	}

	/**
	 * Listeners run while the lock is held, so another thread's addListener waits until they
	 * finish. Because size is re-read on each pass, a listener added from inside a callback on the
	 * same thread is also called. A removal during the loop shifts the list and can skip the next
	 * listener.
	 */
	void fireDocumentAdded(final RepositoryDocument doc) {
		synchronized( this.listeners ) {
			for( int i = 0; i < this.listeners.size(); i++ ) {
				final DocumentMonitorListener l = (DocumentMonitorListener)this.listeners.get(i);
				l.onDocumentAdded(doc);
			}
		}
	}

	void fireBeforeDocumentRemoved(final RepositoryDocument doc) {
		synchronized( this.listeners ) {
			for( int i = 0; i < this.listeners.size(); i++ ) {
				final DocumentMonitorListener l = (DocumentMonitorListener)this.listeners.get(i);
				l.beforeDocumentRemoved(doc);
			}
		}
	}

	void fireAfterDocumentRemoved(final RepositoryFolder parent, final String removedDocName) {
		synchronized( this.listeners ) {
			for( int i = 0; i < this.listeners.size(); i++ ) {
				final DocumentMonitorListener l = (DocumentMonitorListener)this.listeners.get(i);
				l.afterDocumentRemoved(parent, removedDocName);
			}
		}
	}

	public boolean isOn() {
		return this.on;
	}

	public void setOn() {
		this.on = true;
	}

	public void setOff() {
		this.on = false;
	}
}
