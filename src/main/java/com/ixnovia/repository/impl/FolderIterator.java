/*
 * Turns a callback walk of a repository folder into a pull iterator: a visitor thread walks the
 * folder and hands documents over one at a time through a single-place Slot. The constructor
 * starts that thread and blocks until the first item or the end marker arrives, so next always
 * holds what getNext returns. Folders that the filter accepts are yielded like documents, their
 * children are walked only when recursive, and END_OF_ITERATION is put when the walk completes.
 * stop interrupts the visitor, which then ends through StopException.
 */
package com.ixnovia.repository.impl;

import EDU.oswego.cs.dl.util.concurrent.Slot;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryIterator;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.util.Log;

import java.io.IOException;

/**
 * Recursive iterator implementation.
 */

public class FolderIterator implements RepositoryIterator {

	static final Object END_OF_ITERATION = new Object();

	final Slot buffer = new Slot();

	final RepositoryFolder folder;

	Object next, lastRetrieved;

	final Thread vis;

	final DocumentFilter filter;

	final boolean recursive;
	
	private final Object securityMemento;

	public FolderIterator(RepositoryFolder folder, DocumentFilter filter,
			boolean recursive) {

		// Taken on the caller's thread before the visitor starts, so the walk on the other thread
		// runs under the caller's security state.
		securityMemento = folder.getRepositoryHandler().createMemento();
		
		this.folder = folder;

		this.filter = filter;

		this.recursive = recursive;

		vis = new Thread(new Visitor());

		vis.start();

		try {

			next = buffer.take();

		} catch (InterruptedException e) {

			throw new RuntimeException(e);

		}

	}

	class Visitor implements RepositoryVisitor, Runnable {

		class StopException extends RuntimeException {
			
		}

		public void run() {

			try {

				folder.getRepositoryHandler().setMemento(securityMemento);
				
				folder.acceptChildren(this, null);

				buffer.put(END_OF_ITERATION); // Important!

			} catch (StopException se) {

			} catch (InterruptedException ie) {

				throw new RuntimeException(ie);

			}

		}

		private void visitDocument(RepositoryDocument doc) {

			try {

				if (Thread.currentThread().isInterrupted()) {

					throw new StopException();

				}

				boolean acc = (filter == null || filter.isAccepted(doc));

				if (acc) {

					// Blocks until getNext has taken the previous item, so the walk stays at most
					// one item ahead.
					buffer.put(doc);

				}

			} catch (InterruptedException e) {

				throw new StopException();

			}

		}

		public void visit(RepositoryDocument doc, Object data) {

			visitDocument(doc);

		}

		public void visit(RepositoryFolder folder, Object data) {

			// A folder is offered before its children, so a recursive walk yields parents first.
			visitDocument(folder);

			if (recursive) {

				folder.acceptChildren(this, data);

			}

		}

	}

	public boolean hasNext() {

		return !END_OF_ITERATION.equals(next);

	}

	public RepositoryDocument getNext() {

		if (!hasNext()) {

			return null;

		}

		RepositoryDocument next;

		try {
			lastRetrieved = this.next;
			next = (RepositoryDocument) this.next;

		} finally {

			try {

				// Runs in finally so the following item is fetched before returning; this take
				// waits for the visitor.
				this.next = buffer.take();

			} catch (InterruptedException e) {

				throw new RuntimeException(e);

			}

		}

		return next;

	}

	public boolean contains(RepositoryDocument doc) {

		try {

			if (filter == null || filter.isAccepted(doc)) {
				
				RepositoryFolder parent = doc.getParentDocument();
				
				// True when the iterator's folder is found anywhere up the parent chain; the
				// folder itself is not contained.
				while (parent != null) {
					
					if (parent.equals(folder)) {
						
						return true;
						
					} else {
						
						parent = parent.getParentDocument();
						
					}
					
				}
				
			}

			return false;

		} catch (IOException ioe) {

			throw new RuntimeException(ioe);

		}

	}

	public void stop() {

		vis.interrupt();

	}

	public void remove() {
		
		if (lastRetrieved == null) {
			
			throw new IllegalStateException("Iterator has not retrieved document yet.");
			
		}
		
		if (END_OF_ITERATION == lastRetrieved) {
			
			throw new IllegalStateException("Iterator finished");
			
		}
		
		try {
			
			((RepositoryDocument)lastRetrieved).getParentDocument().deleteDocument(
					(RepositoryDocument)lastRetrieved
			);
			
		} catch (IOException ioe) {
			
			throw new RuntimeException(ioe);
			
		}
		
	}

}
