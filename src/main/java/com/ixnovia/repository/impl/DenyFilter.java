/*
 * Document filter that rejects everything: each isAccepted overload returns false without looking
 * at its arguments, so none of the declared exceptions is thrown.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

public class DenyFilter implements DocumentFilter {

	public boolean isAccepted(final RepositoryDocument doc) {
		return false;
	}

	public boolean isAccepted(final RepositoryHandler session, final String doc) throws java.io.IOException {
		return false;
	}

	public boolean isAccepted(final DocumentLink sessionLink, final String doc) throws NoSuchRoleException,
																			NoSuchUserException, java.io.IOException {
		return false;
	}


}
