/*
 * Pairs an entry from a document collection provider with an ordinal, and builds a display name
 * that includes the ordinal when the ordinal is zero or more.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.impl.list.DocumentCollectionProvider.Entry;

public class SpecData {

	private final int ordinal;

	private final Entry delegateEntry;

	public SpecData(int ordinal, Entry delegateEntry) {
		super();
		this.ordinal = ordinal;
		this.delegateEntry = delegateEntry;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public Entry getDelegateEntry() {
		return delegateEntry;
	}

	public String getDocumentName() {
		// A negative ordinal gives the bare document name. Otherwise the ordinal is appended in
		// brackets, so "a.xml" with ordinal 2 becomes "a.xml[2]".
		if (ordinal < 0) {
			return delegateEntry.getDocument().getName();
		} else {
			return delegateEntry.getDocument().getName() + '[' + ordinal + ']';
		}
	}
}
