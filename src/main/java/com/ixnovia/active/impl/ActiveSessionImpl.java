/*
 * Base session that owns a container administrator, an optional current Active and an ordered list
 * of listeners. When no administrator is supplied, the default one is created pointing back at
 * this session. Actives are made through createInternal, and only an Active whose session is this
 * one can become current. The listener list and the set of disabled listeners are changed and
 * snapshotted under one mutex. Disabling a listener keeps it in the list but leaves it out of
 * getEnabledListeners.
 */
package com.ixnovia.active.impl;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.ActiveContainerAdministrator;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.NoSuchActivityException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * ActiveSession implementation class.
 *
 */
public abstract class ActiveSessionImpl implements ActiveSession,
		Serializable {
	/**
	 * The currently active Active. This object will be used any time a call is
	 * made to the Active's activities.
	 */
	private Active current;

	/**
	 * The administrator instance for this ActiveSession instance.
	 */
	private final ActiveContainerAdministrator admin;

	/**
	 * The methods that take this mutex hold it while they read or change both listeners and
	 * disabledListeners.
	 */
	private Mutex listenersMutex = new Mutex();

	private final List listeners = new ArrayList();

	/**
	 * Disabled listeners stay in the list, so enabling one again restores it at its original
	 * position.
	 */
	private Set disabledListeners = new HashSet();

	private String alias;

	private Locale locale;

	/**
	 * Creates a session with a default ActiveContainerAdministrator.
	 */
	public ActiveSessionImpl() {
		// Passing this means the default administrator's getSession returns this session.
		this.admin = new ActiveContainerAdministratorImpl(this);
	}

	public ActiveSessionImpl(ActiveContainerAdministrator reg) {
		this.admin = reg;
	}

	public ActiveContainerAdministrator getContainerAdministrator() {
		return this.admin;
	}

	public void close() {
	}

	protected Active createInternal(ActiveConfiguration config)
			throws ActiveSessionException, NoSuchActivityException {
		// The ActiveImpl constructor can throw NoSuchActivityException when the administrator it
		// builds rejects an activity id.
		return new ActiveImpl(this, config);
	}

	/**
	 * Set the current Active associated with this session. Each
	 * ActiveSession can have an optional current Active.
	 *
	 * @param current
	 *            Active
	 * @throws ActiveSessionException
	 *             if the Active does not belong to this session
	 */
	public void setCurrent(Active current) throws ActiveSessionException {
		// Compares identity, so current must not be null. The cast also rejects any Active that is
		// not an ActiveImpl with a ClassCastException, even when it belongs to this session.
		if (this == current.getSession())
			this.current = (ActiveImpl) current;
		else
			throw new ActiveSessionException("Active entity id=("
					+ current.getId()
					+ ") does not belong to the active session.");
	}

	/**
	 * Gets the Active currently associated with this ActiveSession.
	 * Returns null when there is none.
	 *
	 * @return Active instance if there is a current, null otherwise.
	 */
	public Active getCurrent() {
		return this.current;
	}

	/**
	 * Creates a UUID for this session. It uses <b>System.identityHashCode()</b> as
	 * the id, which is only unique in the same JVM.
	 *
	 * @return UUID.
	 */
	public Object getUUID() {
		// The identity hash code is turned into a String, and it can repeat across sessions.
		return "" + System.identityHashCode(this);
	}

	public void addListener(ActiveSessionListener listener) {
		try {
			// If acquire is interrupted, the InterruptedException is rethrown as a
			// RuntimeException. The mutex is released in finally only once it has been acquired.
			this.listenersMutex.acquire();
			try {
				this.listeners.add(listener);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void addListener(int position, ActiveSessionListener listener) {
		try {
			this.listenersMutex.acquire();
			try {
				// ArrayList.add(int, Object) requires a position from 0 to the current size,
				// otherwise it throws IndexOutOfBoundsException.
				this.listeners.add(position, listener);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void removeListener(ActiveSessionListener listener) {
		try {
			this.listenersMutex.acquire();
			try {
				this.listeners.remove(listener);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public ActiveSessionListener[] getListeners() {
		try {
			this.listenersMutex.acquire();
			try {
				// Returns a copy, so callers can iterate without holding the mutex.
				return (ActiveSessionListener[]) this.listeners
						.toArray(new ActiveSessionListener[this.listeners
								.size()]);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public ActiveSessionListener[] getEnabledListeners() {
		try {
			this.listenersMutex.acquire();
			try {
				List enabled = new ArrayList();
				for (Iterator iterator = this.listeners.iterator(); iterator
						.hasNext();) {
					ActiveSessionListener listener = (ActiveSessionListener) iterator
							.next();
					// Filters while keeping registration order.
					if (!this.disabledListeners.contains(listener))
						enabled.add(listener);
				}

				return (ActiveSessionListener[]) enabled
						.toArray(new ActiveSessionListener[enabled.size()]);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void enableListener(ActiveSessionListener listener, boolean enable) {
		try {
			this.listenersMutex.acquire();
			try {
				if (enable) {
					// Enabling a listener that was never disabled changes nothing, and disabling
					// one that is not registered still records it.
					this.disabledListeners.remove(listener);
				} else {
					this.disabledListeners.add(listener);
				}
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isEnabled(ActiveSessionListener listener) {
		try {
			this.listenersMutex.acquire();
			try {
				// A listener that was never registered also reports as enabled.
				return !this.disabledListeners.contains(listener);
			} finally {
				this.listenersMutex.release();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public ActiveSessionListener getListener(String alias) {
		for (Iterator iterator = this.listeners.iterator(); iterator.hasNext();) {
			ActiveSessionListener listener = (ActiveSessionListener) iterator
					.next();
			// The alias must not be null, and the first listener in list order with an equal alias
			// is returned.
			if (alias.equals(listener.getAlias())) {
				return listener;
			}
		}
		return null;
	}

	public ActiveSessionListener[] getListeners(Class listenerClass) {
		List matching = new ArrayList();
		for (Iterator iterator = this.listeners.iterator(); iterator.hasNext();) {
			ActiveSessionListener listener = (ActiveSessionListener) iterator
					.next();

			// Uses isInstance, so listeners of subclasses and implementing classes also match.
			if (listenerClass.isInstance(listener))
				matching.add(listener);
		}

		return (ActiveSessionListener[]) matching
				.toArray(new ActiveSessionListener[matching.size()]);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Locale getLocale() {
		// Without an explicit locale, the JVM default is read on each call, so later changes to
		// the default take effect.
		return this.locale != null ? this.locale : Locale.getDefault();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
