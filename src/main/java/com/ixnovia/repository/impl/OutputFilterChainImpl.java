/*
 * Builds a chain with one output filter per factory of the filter manager, created at construction
 * in the order getFactories iterates. doOutputFilter hands each filter the stream returned by the
 * previous one and returns the last result. With factories A then B, the result is
 * B.doOutputFilter(A.doOutputFilter(os)). getFilters returns a copy of the list.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OutputFilterChainImpl implements OutputFilterChain {

	final FilterManager man;

	final List filters = new ArrayList();

	public OutputFilterChainImpl(FilterManager man) {
		this.man = man;
		for (Iterator iterator = man.getFactories().iterator(); iterator
				.hasNext();) {
			FilterFactory factory = (FilterFactory) iterator.next();
			filters.add(factory.createOutputFilter(this));
		}
	}

	public OutputStream doOutputFilter(OutputStream os) throws IOException,
			com.ixnovia.security.SecurityException {
		for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
			OutputFilter filter = (OutputFilter) iterator.next();
			os = filter.doOutputFilter(os);
		}
		return os;
	}

	public List getFilters() {
		return new ArrayList(filters);
	}

	public FilterManager getManager() {
		return man;
	}
}
