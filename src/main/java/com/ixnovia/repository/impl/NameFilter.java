/*
 * Applies PathFilter's matching to a document's last path segment instead of its full path.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;

public class NameFilter extends PathFilter {

    public NameFilter(String expr, boolean positive) {
        super(expr, positive);
    }

    public NameFilter() {
    }

    @Override
    protected CharSequence getMatchedPortion(RepositoryDocument doc) {
        return doc.getName();
    }

    @Override
    protected CharSequence getMatchedPortion(String docPath) {
        // "/a/b/c.txt" yields "c.txt"; a path with no slash is returned whole, and "/a/" yields
        // "".
        int pos = docPath.lastIndexOf('/');
        if (pos < 0) {
            return docPath;
        } else {
            return docPath.substring(pos + 1);
        }
    }
}
