/*
 * A Selection that holds nothing and tracks nothing: mutators and listener calls do nothing, each
 * boolean query answers false, and getRules, getName and getIterator return null.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionException;
import com.ixnovia.repository.SelectionListener;
import com.ixnovia.repository.SelectionRule;
import com.ixnovia.repository.SelectionRuleIterator;

import java.util.Vector;

public class SimpleSelection implements Selection {

	/**
	 * Returns false even though no rules are ever held.
	 */
	public boolean isEmpty() {
		return false;
	}

	public Vector getRules() {
		return null;
	}

	public void clear() {
	}

	public void addRule(SelectionRule rule) throws SelectionException {
	}

	public void removeRule(SelectionRule rule) throws SelectionException {
	}

	public boolean hasRule(SelectionRule rule) {
		return false;
	}

	public void addListener(SelectionListener listener) {
	}

	public void removeListener(SelectionListener listener) {
	}

	public String getName() {
		return null;
	}

	public boolean contains(RepositoryDocument doc) {
		return false;
	}

	public boolean isIncluding() {
		return false;
	}

	/**
	 * Callers receive null here, not an empty iterator.
	 */
	public SelectionRuleIterator getIterator(DocumentFilter filter) {
		return null;
	}

	public void setSelection(Selection sel) {
	}

}
