/*
 * Keeps the activities of one Active in a map from id to Activity, kept in insertion order. The
 * constructor fills the map by resolving each configured id through the session's container
 * administrator, and it builds the configured activity guard by reflection. Adding or removing by
 * id changes both the map and the configuration's id set, so the two stay in step. Adding an
 * Activity object changes only the map. A lookup by id reads the map, and a lookup by name scans
 * its values in order.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministrator;
import com.ixnovia.active.ActiveAdministratorException;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.util.Log;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default Active Administrator implementation class.
 *
 */
public class ActiveAdministratorImpl implements ActiveAdministrator, Serializable {
	/**
	 * The Active this ActiveAdministrator belongs to.
	 */
	protected final Active active;

	/**
	 * The Active's configuration.
	 */
	protected final ActiveConfiguration config;

	/**
	 * The Active's associated ActivityGuard implementation.
	 */
	protected ActivityGuard ag;

	/**
	 * Map containing references to activity proxies available for this
	 * Active. The activities are identified by their id (a String).
	 */
	protected Map activities = new LinkedHashMap();

	/**
	 * The active field must be assigned first, because addActivityInternal reaches the container
	 * administrator through active.getSession().
	 */
	public ActiveAdministratorImpl(Active active) {
		this.active = active;

		try {
			this.config = active.getConfiguration();

			Class guard = config.getGuardClass();
			// The guard class needs a public constructor that takes an Active. If it has none, the
			// resulting NoSuchMethodException is rethrown as a RuntimeException.
			Constructor constructor = guard.getConstructor(new Class[] { Active.class });
			this.ag = (ActivityGuard) constructor
					.newInstance(new Object[] { active });

			// Add the configured activities
			for (Iterator iterator = config.getActivities().iterator(); iterator
					.hasNext();) {
				String aid = (String) iterator.next();

				// Unknown activities are logged and skipped
				try {
					// addActivityInternal does not touch the configuration's id set, so the loop
					// never changes the set it is iterating.
					addActivityInternal(aid);
				} catch (NoSuchActivityException e) {
					// An id the container does not know is logged and skipped, so construction
					// still succeeds with the remaining activities.
					Log.warn("No such activity " + e.getMessage());
				}
			}
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (ClassCastException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public void setActivityGuard(ActivityGuard ag)
			throws ActiveAdministratorException {
		this.ag = ag;
	}

	public ActivityGuard getActivityGuard()
			throws ActiveAdministratorException {
		return ag;
	}

	public void addActivityInternal(String activityId)
			throws ActiveAdministratorException, NoSuchActivityException {
		// An unknown id throws NoSuchActivityException before the map changes, and adding an id
		// that is already present replaces its entry.
		Activity act = this.active.getSession()
				.getContainerAdministrator().getActivity(activityId, active);

		this.activities.put(activityId, act);
	}

	public void addActivity(String activityId)
			throws ActiveAdministratorException, NoSuchActivityException {

		// The map is updated first, so an id that fails to resolve is never added to the
		// configuration's set.
		this.addActivityInternal(activityId);
		Set activities = config.getActivities();
		activities.add(activityId);
	}

	public void addActivity(Activity activity)
			throws ActiveAdministratorException {
		// The configuration's id set is left unchanged, so an activity added this way is not
		// reloaded from the configuration.
		this.activities.put(activity.getId(), activity);
	}

	public void removeActivity(String activityId)
			throws ActiveAdministratorException, NoSuchActivityException {

		// The check runs before anything changes, so an unknown id leaves both the configuration
		// and the map untouched.
		if (!activities.containsKey(activityId))
			throw new NoSuchActivityException(activityId);

		Set acts = this.config.getActivities();
		acts.remove(activityId);

		activities.remove(activityId);
	}

	public Set getActivities() throws ActiveAdministratorException {
		// Returns a new set, so changes the caller makes to it do not reach the map.
		return new LinkedHashSet(this.activities.values());
	}

	public Activity getActivity(String activityId)
			throws ActiveAdministratorException, NoSuchActivityException {
		if (!activities.containsKey(activityId))
			throw new NoSuchActivityException(activityId);

		return (Activity) activities.get(activityId);
	}

	public Activity getActivityByName(String name)
			throws NoSuchActivityException {

		Set activities = this.getActivities();

		for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();

			// The name must not be null. The first activity in insertion order whose name matches
			// is returned.
			if( name.equals( activity.getName() ) )
				return activity;
		}

		throw new NoSuchActivityException("No activity "+name+" found");
	}

	public void initialize() {
	}

	public void refresh() {
	}

  public boolean hasActivity(String activityId)
    throws ActiveAdministratorException {
    return this.activities.containsKey(activityId);
  }

}
