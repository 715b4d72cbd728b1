/*
 * Snapshots a repository session group so it can be restored later: for each session it records
 * the alias, the current document as a link and whether it was the group's current session.
 * restore finds each session by alias, sets its current document back to the recorded path, and
 * makes the flagged session current again.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionGroupMemento;
import com.ixnovia.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RepositorySessionGroupMementoImpl implements
	RepositorySessionGroupMemento, Serializable {

	/**
	 * One session's recorded state.
	 */
	private static class Prototype implements Serializable {
		final DocumentLink link;
		final String alias;
		final boolean current;
		public Prototype(DocumentLink link, String alias, boolean current) {
			this.link = link;
			this.current = current;
			this.alias = alias;
		}
	}
	
	private final List prototypes = new ArrayList();
	
	public RepositorySessionGroupMementoImpl(RepositorySessionGroup group) {
		RepositoryHandler[] sessions = group.getSessions();
		for (int i = 0; i < sessions.length; i++) {
			RepositoryHandler session = sessions[i];
			DocumentLink link = new LocalLinkHandler(session.getCurrentDocument());
			// Identity comparison; only the session that is the group's current one is flagged.
			if (group.getCurrentSession() == session) {
				prototypes.add(new Prototype(link, session.getAlias(), true));
			} else {
				prototypes.add(new Prototype(link, session.getAlias(), false));
			}
		}
	}

	public void restore(RepositorySessionGroup group) {
		try {
			Iterator iterator = prototypes.iterator();
			while (iterator.hasNext()) {
				Prototype prototype = (Prototype) iterator.next();
				// Sessions are matched by alias, so the target group must contain sessions with
				// the recorded aliases.
				RepositoryHandler session = group.getSession(prototype.alias);
				session.setCurrentDocument(prototype.link.getPath());
				if (prototype.current) {
					group.setCurrentSession(session);
				}
			}
		} catch (IllegalArgumentException e) {
			Log.err(e);
			throw new IllegalStateException(e.getMessage());
		}
	}

}
