package com.ixnovia.repository.impl;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.repository.DefaultRepositorySessionGroupListener;
import com.ixnovia.repository.DivertStreamManager;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.ListenerConfigurator;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.RepositorySessionGroupException;
import com.ixnovia.repository.RepositorySessionGroupListener;
import com.ixnovia.repository.RepositorySessionGroupMemento;
import com.ixnovia.repository.RepositorySessionListener;
import com.ixnovia.repository.RepositorySessionPrototype;
import com.ixnovia.repository.Selection;
import com.ixnovia.repository.SelectionException;
import com.ixnovia.repository.factories.url.UrlLinkFactory;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Default <code>com.ixnovia.repository.RepositoryController</code> implementation.
 */
public class DefaultRepositorySessionController
		extends RepositoryController {

	/**
	 * Keyed by alias and kept in insertion order, so getPrototypes lists prototypes in
	 * registration order and each new Group opens its sessions in that order. A second
	 * registration under the same alias replaces the first but keeps its original position.
	 */
	private final Map prototypes = new LinkedHashMap();

	/**
	 * Per-thread context groups. Threads absent from this map fall back to primaryGroup. Entries
	 * are removed only by setContextGroup(null, thread).
	 */
	private final Map threads2DefaultGroups = new HashMap();

	private RepositorySessionGroup primaryGroup;
	private final GroupListener primaryGroupListener = new GroupListener();
	private RepositorySessionPrototype defaultPrototype;

	/**
	 * Keeps a primary group available at all times. When the group it listens to closes, a fresh
	 * prototype-backed group takes its place and this listener moves over to it.
	 */
	private class GroupListener
			extends DefaultRepositorySessionGroupListener {

		@Override
		public void groupIsClosing(RepositorySessionGroup group) {
			// This replaces primaryGroup even when the closing group is no longer the primary one.
			// A group swapped out by setContextGroup(group) loses this listener, but any other
			// group that registered it would still trigger a replacement.
			primaryGroup = new Group(true);
			primaryGroup.addListener(this);
		}
	}

	public DefaultRepositorySessionController() {
		try {

			RepositoryHandler boot;

			//
			// Let's take a look at whether there is such property,
			// if so, the repository will be used to retrieve prototypes from
			//

			String repoUrl = System.getProperty("com.ixnovia.repository.url");

			// When the system property is set, prototypes and the boot config are read from the
			// repository it points to. Otherwise a local handler is used.
			if (repoUrl != null) {

				DocumentLink rootLink =
						UrlLinkFactory.getInstance().getLink(repoUrl);
				boot = rootLink.createSession(null, null);

			} else {

				boot = LocalRepositoryHandler.newHandler();

			}

			// The boot root is registered as the "default" prototype before the config is read.
			// That way a default prototype exists even when no config is found. A config entry
			// with the alias "default" replaces it in the map, but defaultPrototype still refers
			// to the root prototype.
			registerPrototype("default", boot.getRootFolder().createDocumentLink(), true);
			setDefaultPrototype("default");

			preparePrototypes(boot);

		} catch (Exception e) {
			// Any boot failure, checked or unchecked, makes the controller unusable, so it is
			// rethrown unchecked from the constructor.
			throw new RuntimeException(e);
		}
		// The primary group is created only after all prototypes are registered, because
		// Group(true) opens one session per prototype registered at that moment.
		primaryGroup = new Group(true);
		primaryGroup.addListener(primaryGroupListener);
	}

	private void preparePrototypes(RepositoryHandler boot)
			throws IOException {

		RepositoryDocument prototypesConfig = boot.getDocument("repository_boot.config");
		InputStream is;
		// A config document in the boot repository takes precedence over the classpath resource.
		// If neither exists, only the "default" prototype is registered.
		if (prototypesConfig == null) {
			is = DefaultRepositorySessionController.class.getClassLoader().
					getResourceAsStream("repository_boot.config");
			if (is == null)
				return;
		} else
			is = prototypesConfig.getInputStream();

		Properties props = new Properties();
		// The stream is read as a Properties file: each key is a prototype alias and each value is
		// a document path in the boot repository. Properties is a hash table, so registration
		// order, and with it the session order in new groups, does not follow line order in the
		// file.
		props.load(is);
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			String prototypeAlias = (String)entry.getKey();
			String prototypeLinkPath = (String)entry.getValue();

			RepositoryDocument linkDoc =
					boot.getDocument(prototypeLinkPath);
			// A missing link document is logged and skipped, so one bad entry does not stop the
			// other prototypes from loading.
			if (linkDoc == null) {
				Log.err(prototypeLinkPath + " prototype link document not found");
				continue;
			}

			// Prototypes loaded from config are never marked current. A new group then makes its
			// last-opened session current (see the Group constructor).
			registerPrototype(
					prototypeAlias, linkDoc.resolveAsLink(), false);
		}

	}

	/**
	 * Registers prototype with the given parameters. See details for
	 * <code>com.ixnovia.repository.RepositoryController</code>.
	 */
	@Override
	public synchronized RepositorySessionPrototype registerPrototype(
			String alias, DocumentLink link, boolean current) {
		// A Prototype is built and stored with no checks, so a null alias or link is accepted here
		// and only fails later, when a group creates sessions from it.
		Prototype prototype =
				new Prototype(alias, link, current);
		prototypes.put(alias, prototype);
		return prototype;
	}

	/**
	 * Unregisters previously registered prototype.
	 *
	 * @param alias Prototype alias to unregister;
	 * @throws IllegalArgumentException Prototype is not registered with
	 *                                  specified alias.
	 * @throws IllegalStateException    Prototype is set as default.
	 */
	@Override
	public synchronized void unregisterPrototype(String alias) {

		if (alias == null)
			throw new IllegalArgumentException("Prototype alias cannot be null");
		if (!prototypes.containsKey(alias))
			throw new IllegalArgumentException("Prototype with alias " + alias + " does not exist.");
		// The default prototype cannot be removed, so getDefaultPrototype never returns a
		// prototype that is missing from the map.
		if (prototypes.get(alias) == defaultPrototype)
			throw new IllegalStateException("The prototype " + alias +
					" is a default prototype. Reset the default prototype before unregistering.");
		prototypes.remove(alias);
	}

	/**
	 * Returns the array of registered prototypes. Number of records within
	 * the array depends on number of registered prototypes. If no prototypes
	 * registered, the array will herewith be empty.
	 */
	@Override
	public synchronized RepositorySessionPrototype[] getPrototypes() {
		Iterator iter = prototypes.entrySet().iterator();
		List pl = new ArrayList();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			pl.add(entry.getValue());
		}
		return (RepositorySessionPrototype[])pl.toArray(
				new RepositorySessionPrototype[pl.size()]);
	}

	/**
	 * Returns default prototype.
	 */
	@Override
	public RepositorySessionPrototype getDefaultPrototype() {
		return defaultPrototype;
	}

	/**
	 * Sets default prototype.
	 *
	 * @param alias Alias of prototype to set as default.
	 */
	@Override
	public void setDefaultPrototype(String alias) {
		// getPrototype throws for an unknown alias, so on failure the previous default is left
		// unchanged.
		defaultPrototype = getPrototype(alias);
	}

	/**
	 * Returns registered prototype with specified alias.
	 *
	 * @param alias Alias of prototype to get.
	 */
	@Override
	public RepositorySessionPrototype getPrototype(String alias) {
		if (!prototypes.containsKey(alias))
			throw new IllegalArgumentException("No prototype for alias " + alias);
		return (RepositorySessionPrototype)prototypes.get(alias);
	}

	/**
	 * Sets the context group to be used within the thread.
	 * <p/>
	 * Returns context group previously set within the thread.
	 * <p/>
	 * The method may return null if the context group is set for the first time
	 * for the argument thread or context group was set to null.
	 * <p/>
	 * To set context group to be used for all threads that do not have their own
	 * context group set use the method with no thread argument.
	 */
	@Override
	public synchronized RepositorySessionGroup setContextGroup(
			RepositorySessionGroup group, Thread thread) {

		// A null group clears the thread's own entry, so the thread falls back to the primary
		// group. The previous per-thread group is not returned in this case.
		if (group == null) {
			threads2DefaultGroups.remove(thread);
			return null;
		} else {

			RepositorySessionGroup prev =
					(RepositorySessionGroup)threads2DefaultGroups.get(thread);
			threads2DefaultGroups.put(thread, group);

			return prev;
		}
	}

	/**
	 * Sets the context group to be used for all threads that do not have their
	 * own context group set.
	 * <p/>
	 * Returns the previously set default context group.
	 * <p/>
	 * Note: if the current thread has its own context group set, default
	 * context group will be set but not used within the current thread.
	 * <p/>
	 * To set context group to be used for a particular thread pass the thread
	 * alongside with the group to the other method of this interface.
	 */
	@Override
	public synchronized RepositorySessionGroup setContextGroup(
			RepositorySessionGroup group) {
		// The old primary group is read before the finally block runs, so it is the one returned.
		// The listener is then moved to the new group. A null argument makes the addListener call
		// throw after the field has already been set to null.
		try {

			return primaryGroup;

		} finally {
			primaryGroup.removeListener(primaryGroupListener);
			primaryGroup = group;
			primaryGroup.addListener(primaryGroupListener);
		}
	}

	private void resetDefaultGroup() {
		// intentionally does nothing
	}

	/**
	 * Returns the context group being used within the calling thread.
	 * <p/>
	 * If there is no group set within the thread via setContextGroup(group,
	 * thread), default group set through setContextGroup(group) is returned
	 * for all threads that don't have their own context group.
	 * <p/>
	 * Exactly one context group is assumed within the thread. To set context
	 * group for a particular thread use setContextGroup(group, thread).
	 *
	 * @return Context group being used within the calling thread.
	 * @see com.ixnovia.repository.RepositoryController#setContextGroup
	 */
	@Override
	public synchronized RepositorySessionGroup getContextGroup() {
		Thread ct = Thread.currentThread();
		// containsKey is checked first because a thread may only fall back to the primary group
		// when it has no entry of its own. This read is synchronized, like the setters.
		if (threads2DefaultGroups.containsKey(ct))
			return (RepositorySessionGroup)threads2DefaultGroups.get(ct);
		return primaryGroup;
	}

	@Override
	public RepositorySessionGroup createGroup(boolean usePrototypes) {
		return new Group(usePrototypes);
	}

	/**
	 * <code>com.ixnovia.repository.RepositorySessionPrototype</code>
	 * interface implementation.
	 */
	protected class Prototype
			implements RepositorySessionPrototype {

		private final String alias;
		private final DocumentLink link;
		private final boolean isCurrent;

		public Prototype(String alias, DocumentLink link, boolean isCurrent) {
			this.alias = alias;
			this.link = link;
			this.isCurrent = isCurrent;
		}

		public String getAlias() {
			return alias;
		}

		public DocumentLink getLink() {
			return link;
		}

		public boolean isCurrent() {
			return isCurrent;
		}
	}

	/**
	 * <code>com.ixnovia.repository.RepositorySessionGroup</code>
	 * interface implementation.
	 */
	protected class Group
			implements RepositorySessionGroup, RepositorySessionListener {

		final Map sessions = new LinkedHashMap();

		RepositoryHandler current = null;

		final Map parents = new HashMap();

		Thread monitor;

		Set selections = new LinkedHashSet();

		Selection curSel;
		final Selection defSel;
		final Set listeners = new LinkedHashSet();

		/**
		 * Per thread, a stack of listener iterators currently being notified. A non-empty entry
		 * means a notification is under way on that thread.
		 */
		final Map listenersIterationsStackThreadMap = new HashMap();

		/**
		 * Aliases of the sessions that this group closes on discard or close.
		 */
		final Set owned = new HashSet();
		final Map invokeLaterActionsThreadMap = new HashMap();

		public Group(boolean usePrototypes) {

			defSel = new GroupSelection(this, "Default");
			curSel = defSel;
			selections.add(curSel);

			// One session is opened per registered prototype, in registration order. If no
			// prototype is marked current, the last session opened becomes current. With no
			// prototypes, the group starts empty.
			if (usePrototypes) {
				RepositorySessionPrototype[]
						prots = DefaultRepositorySessionController.
						this.getPrototypes();
				boolean hasCurrent = false;
				RepositoryHandler session = null;
				for (int i = 0; i < prots.length; i++) {
					RepositorySessionPrototype prot = prots[i];
					if (prot.isCurrent())
						hasCurrent = true;
					try {
						session =
								prot.getLink().createSession(prot.getAlias(), null);
					} catch (NoSuchRoleException e) {
						throw new RuntimeException(e);
					} catch (NoSuchUserException e) {
						throw new RuntimeException(e);
					}
					// A null parent with current still null makes the first prototype session
					// current. Each later prototype session then records that session as its
					// parent.
					addSession(session, null, prot.isCurrent());
				}
				if (!hasCurrent && session != null)
					setCurrentSession(session);
			}
		}

		public Thread getMonitor() {
			return monitor;
		}

		public void setMonitor(Thread monitor) {
			this.monitor = monitor;
		}

		private void checkOwner() {
			// thread ownership is not enforced
		}

		/**
		 * Appends the lowest free suffix starting at 1. If "main" and "main1" are taken, the
		 * result is "main2".
		 */
		private String generateAlias(String alias) {
			int n = 0;
			while (sessions.containsKey(alias + ++n)) ;
			return alias + n;
		}

		/**
		 * Adds specified session to the group.
		 * <p/>
		 * Closes the delegate session when the group is closed.
		 *
		 * @param session     Session instance to add to the group;
		 * @param parent      Parent session to be related with added;
		 * @param makeCurrent <code>true</code> if the added session must
		 *                    become current in group.
		 * @throws IllegalArgumentException <code>parent</code> points at the
		 *                                  session which is not in the group.
		 */
		public void addSession(
				RepositoryHandler session,
				RepositoryHandler parent, boolean makeCurrent) {
			addSession(session, parent, makeCurrent, true);
		}

		/**
		 * Adds specified session to the group.
		 *
		 * @param session              Session instance to add to the group;
		 * @param parent               Parent session to be related with added;
		 * @param makeCurrent          <code>true</code> if the added session
		 *                             must become current in group.
		 * @param closeWhenGroupClosed <code>true</code> if the session
		 *                             should be closed when the group is closed.
		 * @throws IllegalArgumentException <code>parent</code> points at the
		 *                                  session which is not in the group.
		 */
		public void addSession(
				RepositoryHandler session,
				RepositoryHandler parent, boolean makeCurrent,
				boolean closeWhenGroupClosed) {

			checkOwner();

			// A clashing alias is renamed on the session object itself, so the caller sees the new
			// alias afterward.
			if (sessions.containsKey(session.getAlias())) {
				String newAlias = generateAlias(session.getAlias());
				Log.warn("There already is the session in the group having " +
						session.getAlias() + " alias. " +
						"Generated unique alias " + newAlias);
				session.setAlias(newAlias);
			}

			sessions.put(session.getAlias(), session);
			if (closeWhenGroupClosed)
				owned.add(session.getAlias());

			// A session added without a parent gets the current session as its parent. This lookup
			// runs before current is reassigned, so a new session never becomes its own parent.
			if (parent == null)
				parent = getCurrentSession();

			// The first session added always becomes current. Unlike setCurrentSession, this
			// assignment does not fire currentSessionChange.
			if (makeCurrent || current == null)
				current = session;

			// The parent is validated only after the session is already stored and may have been
			// made current. A bad parent throws and leaves the session in the group.
			if (parent != null) {
				if (!sessions.containsKey(parent.getAlias()))
					throw new IllegalArgumentException(
							"There is no such session in the group having '" +
									parent.getAlias() + "' alias.");
				if (sessions.get(parent.getAlias()) != parent)
					throw new IllegalArgumentException(
							"There is no such session in the group.");

				parents.put(session, parent);
			}

			// The group registers as the session's listener, so when the session closes, closing()
			// removes it from the group.
			session.addListener(this);
			session.entered(this, parent);
			fireOnAddition(session);
		}

		/**
		 * Adds specified session to the group. Related parent session
		 * is taken from current session in group.
		 */
		public void addSession(RepositoryHandler session) {
			addSession(session, getCurrentSession(), true);
		}

		/**
		 * Returns the array of sessions within the group.
		 */
		public RepositoryHandler[] getSessions() {

			checkOwner();

			Iterator iter = sessions.entrySet().iterator();
			List pl = new ArrayList();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				pl.add(entry.getValue());
			}
			return (RepositoryHandler[])pl.toArray(
					new RepositoryHandler[pl.size()]);
		}

		public void renameSession(RepositoryHandler session, String alias)
				throws RepositorySessionGroupException {
			if (!sessions.containsKey(session.getAlias()))
				throw new RepositorySessionGroupException(
						"Not such session with alias " + session.getAlias());
			// Identity is checked with equals here, while the other membership checks in this
			// class use ==.
			if (!sessions.get(session.getAlias()).equals(session))
				throw new RepositorySessionGroupException(
						"Session is not within the group.");
			if (sessions.containsKey(alias))
				throw new RepositorySessionGroupException(
						"There already exist the session within the group " +
								"having the alias " + alias);

			// The session's own alias is changed first and the map key second, so the map stays
			// keyed by each session's current alias. owned is re-keyed too; parents is keyed by
			// session and needs no re-keying.
			String oldAlias = session.getAlias();
			session.setAlias(alias);
			sessions.remove(oldAlias);
			sessions.put(alias, session);
			if (owned.remove(oldAlias))
				owned.add(alias);
			fireOnRename(session, oldAlias);
		}

		/**
		 * Returns current session in group.
		 */
		public RepositoryHandler getCurrentSession() {
			checkOwner();
			return current;
		}

		/**
		 * Sets current session in group.
		 *
		 * @throws IllegalArgumentException Session is not in the group.
		 */
		public void setCurrentSession(RepositoryHandler session) {

			checkOwner();

			if (!sessions.containsKey(session.getAlias()))
				throw new IllegalArgumentException(
						"There is no such session in the group having '" +
								session.getAlias() + "' alias.");
			if (sessions.get(session.getAlias()) != session)
				throw new IllegalArgumentException(
						"There is no such session in the group.");

			current = session;
			fireOnChange();
		}

		/**
		 * Removes specified session from the group.
		 *
		 * @throws IllegalArgumentException Session is not in the group.
		 */
		public RepositoryHandler removeSession(RepositoryHandler session) {

			checkOwner();

			if (!sessions.containsKey(session.getAlias()))
				throw new IllegalArgumentException(
						"There is no such session in the group having '" +
								session.getAlias() + "' alias.");
			if (sessions.get(session.getAlias()) != session)
				throw new IllegalArgumentException(
						"There is no such session in the group.");

			session.removeListener(this);
			// When the current session is removed, its parent becomes current. Without a parent,
			// the first other session in insertion order becomes current. If there is none,
			// current becomes null without any change event.
			if (current == session) {
				RepositoryHandler parent =
						(RepositoryHandler)parents.get(session);
				if (parent != null)
					setCurrentSession(parent);
				else {
					Iterator iter = sessions.entrySet().iterator();
					if (iter.hasNext()) {
						RepositoryHandler h = null;
						while (iter.hasNext()) {
							h = (RepositoryHandler)
									((Map.Entry)iter.next()).getValue();
							if (!current.getAlias().equals(h.getAlias())) {
								break;
							} else
								h = null;
						}
						if (h != null)
							setCurrentSession(h);
						else
							current = null;
					} else
						current = null;
				}
			}
			// Links in which the removed session is a parent are dropped. The removed session's
			// own parent link is kept and returned to the caller.
			Iterator iter = parents.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				if (entry.getValue() == session)
					iter.remove();
			}
			// Removal listeners are notified even if the map updates fail.
			try {
				sessions.remove(session.getAlias());
				owned.remove(session.getAlias());
				return (RepositoryHandler)parents.get(session);
			} finally {
				fireOnRemoval(session);
			}
		}

		/**
		 * Returns session registered within the group with specified alias.
		 * <p/>
		 * IllegalArgumentException thrown when there is no session with that
		 * alias within the group.
		 *
		 * @param alias Session alias to get.
		 * @return Session associated with alias.
		 */
		public RepositoryHandler getSession(String alias) {

			checkOwner();

			RepositoryHandler session =
					(RepositoryHandler)sessions.get(alias);
			if (session == null)
				throw new IllegalArgumentException(
						"There is no session for alias " + alias);
			return session;
		}

		/**
		 * Creates group memento.
		 *
		 * @see com.ixnovia.repository.RepositorySessionGroupMemento
		 */
		public RepositorySessionGroupMemento createMemento() {

			checkOwner();

			return new RepositorySessionGroupMementoImpl(this);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#discardAllSessions
		 */
		public void discardAllSessions() {

			checkOwner();

			// Each session is removed through the iterator while it is walked, so the map is never
			// changed underneath the loop. Sessions not in owned are detached but left open.
			Iterator iter = sessions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				RepositoryHandler s =
						(RepositoryHandler)entry.getValue();
				fireOnRemoval(s);
				s.removeListener(this);
				if (owned.contains(s.getAlias())) {
					s.close();
					owned.remove(s.getAlias());
				}
				iter.remove();
			}
			parents.clear();
			current = null;
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#close
		 */
		public void close() {
			// Listeners hear groupIsClosing while the group still holds its sessions. The listener
			// list is cleared afterward, so no further events reach them.
			fireGroupIsClosing();
			discardAllSessions();
			if (DefaultRepositorySessionController.this.getContextGroup() == this)
				DefaultRepositorySessionController.this.resetDefaultGroup();
			listeners.clear();
			// Wakes any threads waiting on this group's monitor once the close has finished.
			synchronized (this) {
				notifyAll();
			}
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#addListener
		 */
		public void addListener(RepositorySessionGroupListener listener) {
			listeners.add(listener);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#removeListener
		 */
		public void removeListener(RepositorySessionGroupListener listener) {
			listeners.remove(listener);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#invokeLater
		 */
		public void invokeLater(Runnable action)
				throws IllegalStateException {
			// Outside a listener notification on this thread, the action runs at once. Inside one,
			// it is queued and runs when the outermost notification ends.
			if (!listenersIterationsStackThreadMap.containsKey(Thread.currentThread())) {
				action.run();
				return;
			}
			Vector acts = (Vector)invokeLaterActionsThreadMap.get(Thread.currentThread());
			if (acts == null) {
				acts = new Vector();
				invokeLaterActionsThreadMap.put(Thread.currentThread(), acts);
			}
			acts.add(action);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#createSelection
		 */
		public Selection createSelection(String name)
				throws SelectionException {
			// Duplicate detection relies on GroupSelection's equals and hashCode.
			Selection sel = new GroupSelection(this, name);
			if (selections.contains(sel))
				throw new SelectionException(
						"Selection " + sel.getName() +
								" already exists within the group");
			selections.add(sel);
			fireOnSelectionAddition(sel);
			return sel;
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#removeSelection
		 */
		public void removeSelection(Selection selection)
				throws SelectionException {
			if (!selections.contains(selection))
				throw new SelectionException(
						"No such selection " + selection.getName() +
								" within the group");
			if (defSel.equals(selection))
				throw new SelectionException(
						"Cannot remove default selection");
			// Listeners are told about the removal while the selection is still in the set and may
			// still be current.
			fireOnSelectionRemoval(selection);
			if (curSel.equals(selection))
				curSel = defSel;
			selections.remove(selection);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#getSelections
		 */
		public Set getSelections() {
			return new LinkedHashSet(selections);
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#getCurrentSelection
		 */
		public Selection getCurrentSelection() {
			return curSel;
		}

		/**
		 * @see com.ixnovia.repository.RepositorySessionGroup#setCurrentSelection
		 */
		public void setCurrentSelection(Selection selection)
				throws SelectionException {
			if (!selections.contains(selection))
				throw new SelectionException(
						"No such selection " + selection.getName() +
								" within the group");
			curSel = selection;
		}

		private void fireGroupIsClosing() {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				RepositorySessionGroupListener repositorySessionGroupListener =
						(RepositorySessionGroupListener)iter.next();
				repositorySessionGroupListener.groupIsClosing(this);
			}
		}

		/**
		 * Pushing one iterator per nested notification lets re-entrant events on the same thread
		 * be told apart from the outermost one.
		 */
		private void initIterationStack(Iterator iter) {
			Stack s = (Stack)listenersIterationsStackThreadMap
					.get(Thread.currentThread());
			if (s == null) {
				s = new Stack();
				listenersIterationsStackThreadMap
						.put(Thread.currentThread(), s);
			}
			s.push(iter);
		}

		private void finishIterationStack() {
			Stack s = (Stack)listenersIterationsStackThreadMap
					.get(Thread.currentThread());
			// Queued invokeLater actions run only when the stack empties. The thread's entry is
			// removed before they run, so actions that fire events themselves start a new
			// outermost notification. The queued list is also taken out before it runs, so nested
			// notifications do not run the same actions again.
			s.pop();
			if (s.isEmpty()) {
				listenersIterationsStackThreadMap.remove(Thread.currentThread());
				Vector acts = (Vector)invokeLaterActionsThreadMap.remove(Thread.currentThread());
				if (acts == null)
					return;
				for (int i = 0; i < acts.size(); i++) {
					Runnable act = (Runnable)acts.elementAt(i);
					act.run();
				}
				invokeLaterActionsThreadMap.remove(Thread.currentThread());
			}
		}

		/**
		 * Suspended listeners are skipped. The same pattern repeats in each of the fire methods
		 * below.
		 */
		private void fireOnChange() {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.currentSessionChange(this);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnSelectionAddition(Selection selection) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.selectionAddition(this, selection);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnSelectionRemoval(Selection selection) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.selectionRemoval(this, selection);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnAddition(RepositoryHandler session) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.sessionAddition(this, session);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnRename(RepositoryHandler session, String oldAlias) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.sessionRenamed(this, session, oldAlias);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnRemoval(RepositoryHandler session) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.sessionRemoval(this, session);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnCurrentDocumentChanged() {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.currentDocumentChange(this);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnCurrentFolderChanged() {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.currentFolderChange(this);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnDocumentAdded(RepositoryDocument doc) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.documentAdded(this, doc);
				}
			} finally {
				finishIterationStack();
			}
		}

		private void fireOnDocumentRemoved(RepositoryDocument doc) {
			Iterator iter = listeners.iterator();
			initIterationStack(iter);
			try {
				while (iter.hasNext()) {
					RepositorySessionGroupListener repositorySessionGroupListener =
							(RepositorySessionGroupListener)iter.next();
					if (!repositorySessionGroupListener.isSuspended())
						repositorySessionGroupListener.documentRemoved(this, doc);
				}
			} finally {
				finishIterationStack();
			}
		}

		/**
		 * Listener interface implementation for notifying on delegate sessions
		 * changes.
		 * <p/>
		 * RepositorySessionGroup implements the listener interface in order to
		 * route events occurring related to its delegates to respective
		 * listener.
		 */

		public void closing(RepositoryHandler session) {
			removeSession(session);
		}

		public void onLogin(
				RepositoryHandler session) {
		}

		public void onLogout(RepositoryHandler session) {
		}

		public void currentDocumentChange(RepositoryHandler session) {
			// Only events from the current session are forwarded. This check uses equals, while
			// currentFolderChange uses ==.
			if (session.equals(getCurrentSession()))
				fireOnCurrentDocumentChanged();
		}

		public void currentFolderChange(RepositoryHandler session) {
			if (session == getCurrentSession())
				fireOnCurrentFolderChanged();
		}

		public void documentAdded(RepositoryDocument doc) {
			fireOnDocumentAdded(doc);
		}

		public void beforeDocumentRemoved(RepositoryDocument doc) {
			fireOnDocumentRemoved(doc);
		}

		public void afterDocumentRemoved(
				RepositoryFolder parent, String name) {
		}

		public void annotationSet(
				RepositoryDocument doc, String namespace, Object value) {
		}

		public void annotationUnset(
				RepositoryDocument doc, String namespace) {
		}

		public void beginWrite(RepositoryDocument doc, DivertStreamManager dm) {
		}

		public void endWrite(RepositoryDocument doc) {
		}

		public ListenerConfigurator getConfigBean() {
			return null;
		}

		public ExecutableActivity[] getActivities() {
			return new ExecutableActivity[0];
		}

		public String getAlias() {
			return null;
		}

		public void onInitialized(MemoryRepositoryHandler memoryRepositoryHandler) {
		}

		public RepositoryDocument onGetChild(
				RepositoryFolder parent, String childName, RepositoryDocument doc) {
			return doc;
		}

		public Map onGetChildren(
				RepositoryFolder parent, Map docs) {
			return docs;
		}

		public Set onGetActivities(RepositoryDocument doc, Set activities) {
			return activities;
		}

		public String onSetName(RepositoryDocument doc, String name) {
			return name;
		}

		public void onInitialized(RepositoryHandler session) {
		}

		public void onSetStateMachineModel(StateMachine sm, com.ixnovia.model.StateMachine model) {
		}

		public void onStateConditionAdded(StateMachine sm, PriorityCondition cond) {
		}

		public void onStateConditionRemoved(StateMachine sm, PriorityCondition cond) {
		}

		public void onStateConditionChanged(StateMachine sm, PriorityCondition oldCond, PriorityCondition newCond) {
		}
	}

}
