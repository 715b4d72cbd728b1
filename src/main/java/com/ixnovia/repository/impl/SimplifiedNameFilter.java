/*
 * Accepts documents whose final name matches a wildcard pattern: '*' matches any run of
 * characters, '$' matches any single character, and a backslash makes the next pattern character
 * literal. The path-based checks match the text after the last '/'. The pattern must be set before
 * any check runs.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;

public class SimplifiedNameFilter implements DocumentFilter {
	private String pattern;

	public boolean isAccepted(RepositoryDocument doc) {
		return isNameAccepted(doc.getName());
	}

	public boolean isAccepted(RepositoryHandler session, String docPath)
		throws IOException {
		return isNameAccepted(getMatchedPortion(docPath));
	}

	public boolean isAccepted(DocumentLink sessionLink, String docPath)
		throws NoSuchRoleException, NoSuchUserException, IOException {
		return isNameAccepted(getMatchedPortion(docPath));
	}
	
	/**
	 * For example, "/a/b/c.r" gives "c.r"; a path without '/' is returned whole.
	 */
	protected String getMatchedPortion(String docPath) {
		int pos = docPath.lastIndexOf('/');
		if (pos < 0) {
			return docPath;
		}
		return docPath.substring(pos + 1);
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * Backtracks to the last star on mismatch. Trace for "*.r" against "x.r": the star records
	 * position 0, '.' fails on 'x', the retry from name index 1 matches ".r", and the function
	 * returns true.
	 */
	boolean isNameAccepted(String name) {
		int i = 0, pi = 0, starPi = -1, starI = 0;
		for (; pi < pattern.length(); i++) {
			char pc = pattern.charAt(pi);
			while (pc == '*') {
				starPi = pi;
				starI = i;
				pi++;
				if (pi < pattern.length()) {
					pc = pattern.charAt(pi);
				} else {
					pc = 0;
				}
			}
			if (i >= name.length()) {
				break;
			}
			char c = name.charAt(i);
			boolean res = false;
			if (pc == '$') {
				res = true;
			} else if (pc == '\\') {
				pi++;
				pc = pattern.charAt(pi);
				res = pc == c;
			} else {
				res = pc == c;
			}
			if (!res) {
				// After a star, a mismatch retries the text after the last star from the next
				// name character.
				if (starPi >= 0) {
					pi = starPi;
					i = starI;
				} else {
					return false;
				}
			} else {
				pi++;
				// If the pattern is used up while name characters remain after a star, matching
				// restarts from that star so the pattern tail can line up with the name's end.
				if (pi == pattern.length() && i + 1 < name.length() && starPi >= 0) {
					pi = starPi;
					i = starI;
				}
			}
		}
		// A pattern ending in '*' accepts whatever name text remains.
		if (pi == pattern.length() - 1 && pattern.charAt(pi) == '*') {
			return true;
		}
		return i == name.length() && pi == pattern.length();
	}

}
