package com.ixnovia.active;

import java.util.Set;

/**
 *
 * <code>ActiveAdministrator</code> must allow full secure administration of
 * the <code>Active</code>. This definitely includes reading and writing
 * secured data that is normally uninvisible to 'normal' children.
 *
 */
public interface ActiveAdministrator {

  /**
   * Set new Activity guard for object this administrator is accociated with.
   * Administrator will into the initiliazed state and must be inited by
   * <code>initialize()</code> method.
   * @param guard Activity guard for object this administrator is accociated with.
   * @throws ActiveAdministratorException if error
   */
  public void setActivityGuard(ActivityGuard guard)
	throws ActiveAdministratorException;

  /**
   * Return Activity guard for object this administrator is accociated with.
   * @return Activity guard for object this administrator is accociated with.
   * @throws ActiveAdministratorException if error
   */
  public ActivityGuard getActivityGuard()
	throws ActiveAdministratorException;

/**
 * Adds the activity to the active
 * @param activityId
 * @throws ActiveAdministratorException
 * @throws NoSuchActivityException
 */
 public void addActivity(String activityId)
 	throws ActiveAdministratorException, NoSuchActivityException;

 /**
  * Adds the activity to the active
  * @param newActivity
  * @throws ActiveAdministratorException
  */
 public void addActivity(Activity newActivity)
 	throws ActiveAdministratorException;

 /**
  * Removes the activity from the active
  * @param activityId
  * @throws ActiveAdministratorException
  * @throws NoSuchActivityException
  */
public void removeActivity(String activityId)
	throws ActiveAdministratorException, NoSuchActivityException;

/**
 * Returns a copy of all activities of this active
 * @return a set of all activities
 * @throws ActiveAdministratorException
 */
public Set getActivities() throws ActiveAdministratorException;

/**
 * Returns the named activity.
 * @param id
 * @return the named activity
 * @throws ActiveAdministratorException
 * @throws NoSuchActivityException
 */
public Activity getActivity(String id)
	throws ActiveAdministratorException, NoSuchActivityException;

/**
 * Returns true if there is an activity with the parameter id.
 * @param id
 * @return boolean
 * @throws ActiveAdministratorException
 */
	public boolean hasActivity(String id) throws ActiveAdministratorException;


	/**
	 * Returns the activity of this active by name
	 * @param name
	 * @return the activity of this active by name
	 * @throws NoSuchActivityException if no such activity exists
	 */
	public  Activity getActivityByName(String name) throws NoSuchActivityException;

	/**
	 * Initiliazes the object.
	 */
	public void initialize();

	/**
	 * Refreshes the object internals if it was updated from outside.
	 */
	public void refresh();

}
