/*
 * Builds one input filter per factory of the manager, in the order getFactories iterates, and
 * passes this chain to each factory. doInputFilter then runs the stream through those filters in
 * that order, each filter getting the previous one's result. The list is fixed once construction
 * ends, and getFilters returns a copy.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This implementation passes the stream through all filters created by the manager's factories.
 */
public class InputFilterChainImpl implements InputFilterChain {
    final FilterManager man;
    final List filters = new ArrayList();

    public InputFilterChainImpl(FilterManager man) {
        this.man = man;

        for (Iterator it = man.getFactories().iterator(); it.hasNext();) {
            FilterFactory factory = (FilterFactory) it.next();
            // A factory gets this chain while the list is still being filled, so it sees only the
            // filters created before its own.
            filters.add(factory.createInputFilter(this));
        }
    }

    public InputStream doInputFilter(InputStream is) throws IOException, com.ixnovia.security.SecurityException {
        for (Iterator it = filters.iterator(); it.hasNext();) {
            InputFilter filter = (InputFilter) it.next();
            is = filter.doInputFilter(is);
        }
        // With no factories, the stream passed in is returned unchanged.
        return is;
    }

    public List getFilters() {
        return new ArrayList(filters);
    }

    public FilterManager getManager() {
        return man;
    }
}
