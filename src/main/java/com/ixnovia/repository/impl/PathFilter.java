/*
 * Accepts or rejects repository documents by matching a regular expression against the whole path.
 * In positive mode a full match accepts; in negative mode a full match rejects. For example,
 * positive "/docs/.*" accepts /docs/a.xml and rejects /other/a.xml. Each isAccepted overload takes
 * its text from getMatchedPortion, which subclasses can override to match only part of a path, and
 * returns false if a SecurityException is thrown.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.AbstractDocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathFilter extends AbstractDocumentFilter implements Serializable {

	private String expr;

	private boolean positive;

	/**
	 * Marked transient, so it is null after deserialisation, and getPattern recompiles it from
	 * expr on first use.
	 */
	private transient Pattern pattern;

	public PathFilter(String expr, boolean positive) {
		this.pattern = Pattern.compile(expr);
		this.positive = positive;
		this.expr = expr;
	}

	/**
	 * Leaves expr null, so setPositive or setNegative must be called before any isAccepted, since
	 * getPattern would otherwise compile null.
	 */
	public PathFilter() {
	}

	public void setPositive(String expr) {
		this.expr = expr;
		this.pattern = Pattern.compile(expr);
		this.positive = true;
	}

	public void setNegative(String expr) {
		this.expr = expr;
		this.pattern = Pattern.compile(expr);
		this.positive = false;
	}

	protected Pattern getPattern() {
		if (pattern == null)
			pattern = Pattern.compile(expr);
		return pattern;
	}

	public boolean isAccepted(RepositoryDocument doc) {
		try {
			CharSequence portion = getMatchedPortion(doc);
			Matcher m = getPattern().matcher(portion);
			if (positive)
				return m.matches();
			else
				return !m.matches();
		} catch (com.ixnovia.security.SecurityException e) {
			return false;
		}

	}

	public boolean isAccepted(RepositoryHandler session, String docPath)
			throws IOException {
		try {
			CharSequence portion = getMatchedPortion(docPath);
			Matcher m = getPattern().matcher(portion);
			if (positive)
				return m.matches();
			else
				return !m.matches();
		} catch (com.ixnovia.security.SecurityException e) {
			return false;
		}
	}

	public boolean isAccepted(DocumentLink sessionLink, String docPath)
			throws NoSuchRoleException, NoSuchUserException, IOException {
		// The link is not used, so the result depends on the path alone.
		return isAccepted((RepositoryHandler) null, docPath);
	}

	protected CharSequence getMatchedPortion(RepositoryDocument doc) {
		return doc.getPath();
	}

	protected CharSequence getMatchedPortion(String docPath) {
		return docPath;
	}

	public boolean isAccepted(String path) {
		try {
			CharSequence portion = getMatchedPortion(path);
			Matcher m = getPattern().matcher(portion);
			if (positive)
				return m.matches();
			else
				return !m.matches();
		} catch (com.ixnovia.security.SecurityException e) {
			return false;
		}
	}
}
