/*
 * A selection rule for exactly one document, either including only it or excluding only it.
 * setSelection binds the rule to a selection; for a GroupSelection it also registers as a listener
 * on that group, so that removing the document removes the rule from the selection. When the rule
 * is removed from a group selection, its group listener is dropped through invokeLater. Equality
 * and hashing depend only on the document, so two rules for the same document are equal whatever
 * their including flag.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DefaultRepositorySessionGroupListener;
import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionException;
import com.ixnovia.repository.SelectionListener;
import com.ixnovia.repository.SelectionRule;
import com.ixnovia.repository.SelectionRuleIterator;

public class SingleDocumentRule extends DefaultRepositorySessionGroupListener
	implements SelectionRule {
	
	final RepositoryDocument doc;
	Selection sel;
	final boolean including;
	
	public SingleDocumentRule(RepositoryDocument doc) {
		this(doc, true);
	}

	public SingleDocumentRule(RepositoryDocument doc, boolean including) {
		this.doc = doc;
		this.including = including;
	}
	
	public void setSelection(Selection sel) {
		if (sel instanceof GroupSelection) {
			final RepositorySessionGroup g = 
				((GroupSelection)sel).getGroup();
			// Throws before anything is registered or sel is set when the document belongs to a
			// different group.
			if (!g.equals(doc.getRepositoryHandler().getGroup())) {
				throw new SelectionException(
					"The group where the rule document lives is not the group for which the selection is made.");
			}
			g.addListener(this);
		}
		this.sel = sel;
		this.sel.addListener(new SelectionListener() {
			public void onRuleAdded(Selection selection, SelectionRule sel) {
			}
			public void onRuleRemoved(Selection selection, SelectionRule sel) {
				if (SingleDocumentRule.this.equals(sel)) {
					if (selection instanceof GroupSelection) {
						final RepositorySessionGroup g = 
							((GroupSelection)selection).getGroup();
						g.invokeLater(new Runnable() {
							public void run() {
								g.removeListener(SingleDocumentRule.this);
							}
						});
					}
				}
			}
			public void onClear(Selection selection) {
			}
		});
	}

	public String getName() {
		return doc.getPath();
	}

	public boolean contains(RepositoryDocument doc) {
		// Including: only the rule's document. Excluding: every other document.
		return including ? this.doc.equals(doc) : !this.doc.equals(doc); 
	}

	public boolean isIncluding() {
		return including;
	}

	public SelectionRuleIterator getIterator(DocumentFilter filter) {
		if (including) {
			return new IncludingIterator(filter);
		} else {
			return new ExcludingIterator();
		}
	}

	/**
	 * Yields the rule's document at most once; the filter names documents to skip, so a document
	 * it accepts is never returned.
	 */
	private class IncludingIterator implements SelectionRuleIterator {
		boolean finished = false;
		
		final DocumentFilter ignored;
		
		public IncludingIterator(DocumentFilter ignored) {
			this.ignored = ignored;
		}

		public boolean hasNext() {
			// For example, if the filter accepts the document, hasNext is false from the start.
			return ignored.isAccepted(doc) ? false : !finished;
		}

		public RepositoryDocument getNext() {
			try {
				if (ignored.isAccepted(doc)) return null;
				return finished ? null : doc;
			} finally { 
				// finished is set even when null is returned, so every later call returns null.
				finished = true;
			}
		}

		public boolean contains(RepositoryDocument doc) {
			if (ignored.isAccepted(doc)) return false;
			return SingleDocumentRule.this.contains(doc);
		}

		public SelectionRule getRule() {
			return SingleDocumentRule.this;
		}

		public void remove() throws IllegalStateException {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * An excluding rule enumerates nothing, and its iterator reports containing no document.
	 */
	private class ExcludingIterator implements SelectionRuleIterator {
		
		public boolean hasNext() {
			return false;
		}

		public RepositoryDocument getNext() {
			return null;
		}

		public boolean contains(RepositoryDocument doc) {
			return false;
		}

		public SelectionRule getRule() {
			return SingleDocumentRule.this;
		}

		public void remove() throws IllegalStateException {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * The including flag is ignored, consistent with hashCode using only the document.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SingleDocumentRule) {
			SingleDocumentRule rule = (SingleDocumentRule) obj;
			if (doc.equals(rule.doc)) return true;
		}
		return false;
	}

	public int hashCode() {
		return doc.hashCode();
	}

	public void documentRemoved(final RepositorySessionGroup group, 
		RepositoryDocument doc) {
		// Fires only when the rule's own document is removed.
		if (this.doc.equals(doc)) {
			// setSelection must have run first, since sel is used here; the removal also fires the
			// onRuleRemoved listener that setSelection added.
			sel.removeRule(this);
			final RepositorySessionGroup g = group;
			group.invokeLater(new Runnable() {
				public void run() {
					g.removeListener(SingleDocumentRule.this);
				}
			});
		}
	}

	public boolean isSuspended() {
		return false;
	}

}
