/*
 * Combines selection rules for a session group into one selection and keeps the rules newest
 * first, because addRule inserts at the front. Listeners are told about each added or removed rule
 * and, after clear, about the clearing itself. contains decides membership from the newest rule
 * and the rules after it. The nested iterator merges one iterator per rule into a single stream of
 * documents.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.AbstractDocumentFilter;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionException;
import com.ixnovia.repository.SelectionListener;
import com.ixnovia.repository.SelectionRule;
import com.ixnovia.repository.SelectionRuleIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class GroupSelection implements Selection {

	final String name;
	
	final RepositorySessionGroup group;
	
	final Vector rules = new Vector();
	
	/**
	 * A set in registration order, so a listener added twice is notified once.
	 */
	final Set listeners = new LinkedHashSet();
	
	public GroupSelection(RepositorySessionGroup group, String name) {

		this.name = name;
		
		this.group = group;
		
	}
	
	public String getName() {
		
		return name;
		
	}

	public void setSelection(Selection sel) {
		
	}

	public boolean isIncluding() {

		return false;

	}

	public SelectionRuleIterator getIterator(DocumentFilter filter) {
		
		return new GroupSelectionIterator(filter);
		
	}
	
	public RepositorySessionGroup getGroup() {

		return group;
		
	}

	private void fireClear() {
		
		for (Iterator i = listeners.iterator(); i.hasNext(); ) {
			
			SelectionListener l = (SelectionListener)(i.next());
			
			l.onClear(this);
			
		}
		
	}
	
	private void fireAdded(SelectionRule sel) {
		
		for (Iterator i = listeners.iterator(); i.hasNext(); ) {
			
			SelectionListener l = (SelectionListener)(i.next());
			
			l.onRuleAdded(this, sel);
			
		}
		
	}
	
	private void fireRemoved(SelectionRule sel) {
		
		for (Iterator i = listeners.iterator(); i.hasNext(); ) {
			
			SelectionListener l = (SelectionListener)(i.next());
			
			l.onRuleRemoved(this, sel);
			
		}
		
	}
	
	public boolean isEmpty() {

		return rules.isEmpty();
		
	}

	public Vector getRules() {
		
		return new Vector(rules);
		
	}
	
	public void clear() {

		// Every rule is reported as removed before the vector is emptied, and the clear event
		// follows.
		for (Iterator i = rules.iterator(); i.hasNext(); ) {
			
			SelectionRule sel = (SelectionRule)(i.next());
			
			fireRemoved(sel);
			
		}
		
		rules.clear();
		
		fireClear();

	}

	public void addRule(SelectionRule sel) throws SelectionException {

		// The rule is bound to this selection before it is stored and before listeners hear of it.
		sel.setSelection(this);
		
		rules.add(0, sel);
		
		fireAdded(sel);
		
	}

	public void removeRule(SelectionRule sel) throws SelectionException {

		if (!rules.contains(sel)) {
			
			throw new SelectionException("No such document in the selection.");
			
		}
		
		rules.remove(sel);
	
		fireRemoved(sel);
		
	}

	public boolean hasRule(SelectionRule rule) {

		return rules.contains(rule);
		
	}

	public boolean contains(RepositoryDocument doc) {

		if (rules.isEmpty()) {
			
			return false;
			
		}
		
		// The newest rule decides the case. If it contains the document and is including, the
		// answer is true; if it contains it and is excluding, every path below ends in false. If
		// it does not contain it and is including, a later including rule that contains the
		// document makes it true; otherwise the answer is false.
		SelectionRule rule = (SelectionRule)rules.elementAt(0);
		
		if (rule.contains(doc)) {
			
			if (rule.isIncluding()) {
				
				return true;
				
			} else {
				
				for (int i = 1; i < rules.size(); i++) {
					
					SelectionRule rule2 = (SelectionRule)rules.elementAt(i);
					
					if (!rule2.isIncluding() && !rule2.contains(doc)) {
						
						return false;
						
					}
					
				}
				
				return false;
				
			}
			
		} else {
			
			if (rule.isIncluding()) {
				
				for (int i = 1; i < rules.size(); i++) {
					
					SelectionRule rule2 = (SelectionRule)rules.elementAt(i);
					
					if (rule2.isIncluding() && rule2.contains(doc)) {
						
						return true;
						
					}
					
				}
				
				return false;
				
			} else {
				
				return false;
				
			}
			
		}
		
	}

	public void addListener(SelectionListener listener) {
		
		listeners.add(listener);
		
	}

	public void removeListener(SelectionListener listener) {
		
		listeners.remove(listener);
		
	}
	
	public boolean equals(Object obj) {
		
		if (obj instanceof GroupSelection) {
			
			GroupSelection ds = (GroupSelection)obj;
			
			return name.equals(ds.name) && group.equals(ds.group);
			
		} else {
			
			return false;
			
		}
		
	}

	public int hashCode() {
		
		return name.hashCode() + 37 * group.hashCode();
		
	}

	public String toString() {
		
		return name;
		
	}
	
	class GroupSelectionIterator implements SelectionRuleIterator {

		final Vector iters;

		int iterIndex = 0;

		RepositoryDocument next;

		/**
		 * Documents already returned or skipped as excluded; the filter handed to every rule
		 * iterator accepts only these.
		 */
		final Set ignored = new HashSet();

		/**
		 * Created by a field initializer, so it already exists when the constructor hands it to
		 * the rule iterators.
		 */
		final Filter filter = new Filter();

		final DocumentFilter ownFilter;

		public GroupSelectionIterator(DocumentFilter filter) {

			ownFilter = filter;
			
			iters = new Vector();

			// Rule iterators follow rule order, newest first, and all share the internal filter
			// rather than the caller's filter.
			for (int i = 0; i < rules.size(); i++) {

				SelectionRule rule = (SelectionRule) rules.elementAt(i);

				SelectionRuleIterator iter = rule.getIterator(this.filter);

				iters.add(iter);
				
			}

			prepareNext();

		}

		public boolean hasNext() {

			return next != null;

		}

		public RepositoryDocument getNext() {

			try {

				// Returns the prefetched document while finally moves on to the following one;
				// after the end it returns null.
				return next;

			} finally {

				prepareNext();

			}

		}

		private void prepareNext() {

			// Each call either finishes, sets one document, or moves past one exhausted iterator
			// or one skipped document and recurses.
			if (iterIndex >= iters.size()) {

				next = null;

				return;

			}

			SelectionRuleIterator iter = (SelectionRuleIterator) iters
					.get(iterIndex);

			if (!iter.hasNext()) {

				iterIndex++;

				prepareNext();

			} else {

				RepositoryDocument doc = iter.getNext();

				// A document from an including rule is returned at once and remembered.
				if (iter.getRule().isIncluding()) {

					next = doc;

					ignored.add(doc);

					return;

				} else {

					// A document from an excluding rule is returned only if a later including
					// rule's iterator contains it; for example, with rules [exclude A, include B],
					// a document yielded by A and contained by B is returned.
					for (int i = iterIndex + 1; i < iters.size(); i++) {

						SelectionRuleIterator iter2 = (SelectionRuleIterator) iters
								.get(i);

						if (!iter2.contains(doc)) {

							if (iter2.getRule().isIncluding()) {

							} else {

								ignored.add(doc);

							}

						} else {

							if (iter2.getRule().isIncluding()) {

								next = doc;

								ignored.add(doc);

								return;

							}

						}

					}

					// Without a later including rule that contains it, the document is skipped and
					// marked as seen.
					ignored.add(doc);

					prepareNext();

				}

			}

		}

		public boolean contains(RepositoryDocument doc) {

			return GroupSelection.this.contains(doc);

		}

		public void remove() throws IllegalStateException {

			throw new UnsupportedOperationException();

		}

		/**
		 * The merged iterator reports the whole selection as its rule.
		 */
		public SelectionRule getRule() {

			return GroupSelection.this;

		}

		class Filter extends AbstractDocumentFilter {

			public boolean isAccepted(RepositoryDocument doc) {

				return ignored.contains(doc);

			}

		}

	}

}
