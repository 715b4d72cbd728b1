package com.ixnovia.active.impl;

import com.ixnovia.active.ActiveConfiguration;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Default Active Configuration implementation class.
 *
 */
public class ActiveConfigurationImpl implements ActiveConfiguration, Cloneable {
	/**
	 * Identifier of this configuration.
	 */
	protected Object id;

	/**
	 * Set containing activity identifiers (type String) which will be
	 * associated with the Active resulting from this configuration.
	 */
	protected Set acts = new LinkedHashSet();

	/**
	 * Java class to be used as the ActivityGuard instance for the Active
	 * instance to be.
	 */
	protected Class agc = AllowingGuard.class;

	/**
	 * Java class to be used as the ActiveAdministrator implementation instance
	 * for the Active instance to be.
	 */
	protected Class adminClass = ActiveAdministratorImpl.class;

	/**
	 * Java class to be used as the ActiveSessionLink implementation instance
	 * for the Active instance to be.
	 */
	protected Class linkClass = ActiveSessionLinkImpl.class;

	/**
	 * Listeners bound to activity adding/removal events.
	 */
	protected final transient Set activityListeners = new LinkedHashSet();

	/**
	 * Keeps the given set itself as backing storage, without copying it.
	 */
	protected ActiveConfigurationImpl(Set activities) {
		this.acts = activities;
	}

	public ActiveConfigurationImpl() {

	}

	public ActiveConfigurationImpl(Object id) {
		this.id = id;
	}

	public Object getId() {
		return this.id;
	}

	/**
	 * Retrieve the Java class to be used as the ActivityGuard instance for this
	 * active. If one is not set, AllowingGuard is used.
	 *
	 * @return Class instance for the ActivityGuard implementation
	 */
	public Class getGuardClass() {
		return agc;
	}

	/**
	 * Set the Java class to be used as the ActivityGuard instance for this
	 * active.
	 *
	 * @param agc
	 *          Class
	 */
	public void setGuardClass(Class agc) {
		this.agc = agc;
	}

	public void setId(Object id) {
		this.id = id;
	}

	/**
	 * Activities are added to this set (using an
	 * proxy).
	 * 
	 * <p><code>
	 * ActiveConfiguration config = ...
	 * Set activities = this.getActivities();
	 * activities.add( "activity.1")
	 * activities.add( "activity.2")
	 * </code></p>
	 * 
	 * @return set with activity ids.
	 */
	public Set getActivities() {
		// Every call returns a new live view over the backing set; changes made through it notify
		// the activity listeners.
		return new ActivitiesSet();
	}
	
	public void setActivities( Set acts ){
		// Copies the argument, so later changes to the caller's set are not seen here.
		this.acts = new LinkedHashSet(acts);
	}

	public Class getAdministratorClass() {
		return this.adminClass;
	}

	public void setAdministratorClass(Class administratorClass) {
		this.adminClass = administratorClass;
	}

	public Class getLinkClass() {
		return this.linkClass;
	}

	public void setLinkClass(Class linkClass) {
		this.linkClass = linkClass;
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the clone shares the activity set and listener set with this instance.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void addActivityListener(ActivityListener listener) {
		this.activityListeners.add(listener);
	}

	public void removeActivityListener(ActivityListener listener) {
		this.activityListeners.remove(listener);
	}

	private String bundleName;

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public String getBundleName() {
		return this.bundleName;
	}

	protected void onActivityAdded(String aid) {
		// Notify every listener
		for (Iterator iterator = activityListeners.iterator(); iterator
				.hasNext();) {
			ActivityListener activityListener = (ActivityListener) iterator
					.next();
			activityListener.onActivityAdded(aid);
		}
	}

	protected void onActivityRemoved(String aid) {
		// Notify every listener
		for (Iterator iterator = activityListeners.iterator(); iterator
				.hasNext();) {
			ActivityListener activityListener = (ActivityListener) iterator
					.next();
			activityListener.onActivityRemoved(aid);
		}
	}

	/**
	 * Wraps the set in order to notify the activity listeners.
	 * 
	 */
	class ActivitiesSet implements Set {
		public int size() {
			return acts.size();
		}

		public boolean isEmpty() {
			return acts.isEmpty();
		}

		public boolean contains(Object o) {
			return acts.contains(o);
		}

		public Iterator iterator() {
			return new ActivitiesIterator(acts.iterator());
		}

		public Object[] toArray() {
			return acts.toArray();
		}

		public Object[] toArray(Object[] array) {
			return acts.toArray(array);
		}

		/**
		 * Listeners are notified even when the id was already present and add returns false.
		 */
		public boolean add(Object o) {
			if (o instanceof String) {
				boolean r = acts.add(o);
				onActivityAdded(o.toString());
				return r;
			}
			throw new IllegalArgumentException("Only String identifiers accepted.");
		}

		/**
		 * Listeners are notified even when the id was absent and remove returns false.
		 */
		public boolean remove(Object o) {
			if (o instanceof String) {
				boolean r = acts.remove(o);
				onActivityRemoved(o.toString());
				return r;
			}
			throw new IllegalArgumentException("Only String identifiers accepted.");
		}

		public boolean containsAll(Collection collection) {
			return acts.containsAll(collection);
		}

		/**
		 * Every element of the collection is announced, whether or not it was newly added; a
		 * non-String element is accepted here, unlike in add.
		 */
		public boolean addAll(Collection collection) {
			boolean result = acts.addAll(collection);
			for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
				Object aid = iterator.next();
				onActivityAdded(aid.toString());
			}
			return result;
		}

		public boolean retainAll(Collection collection) {
			throw new UnsupportedOperationException("unsupported atm");
		}

		public boolean removeAll(Collection collection) {
			boolean result = acts.removeAll(collection);
			for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
				Object aid = iterator.next();
				onActivityRemoved(aid.toString());
			}
			return result;
		}

		/**
		 * Each id is announced before the backing set is emptied, so listeners can still see it as
		 * a member.
		 */
		public void clear() {
			for (Iterator iterator = iterator(); iterator.hasNext();) {
				Object aid = iterator.next();
				onActivityRemoved(aid.toString());
			}
			acts.clear();
		}

	}

	/**
	 * Wraps the iterator in order to notify the activity listeners on removal.
	 * 
	 */
	class ActivitiesIterator implements Iterator {
		final Iterator delegate;

		Object next;

		public ActivitiesIterator(Iterator delegate) {
			this.delegate = delegate;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public Object next() {
			next = delegate.next();
			return next;
		}

		public void remove() {
			delegate.remove();
			// Reports the element last returned by next; calling remove before next fails in the
			// delegate first.
			onActivityRemoved(next.toString());
		}
	}
}
