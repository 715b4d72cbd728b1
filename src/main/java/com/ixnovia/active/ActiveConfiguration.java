package com.ixnovia.active;

import java.io.Serializable;
import java.util.Set;

/**
 * This class is used to store configuration information for {@code Active}
 * (part of the metadata). It includes ID (formal), ids of associated activities and
 * class names of essential components (administrator, link, guard).
 */

public interface ActiveConfiguration extends Serializable {
	/**
	 * Return ID of the configuration.
	 * @return id of the configuration.
	 */
	public  Object getId();

	/**
	 * Set formal ID of the configuration.
	 * @param f id of the configuration.
	 */
	public void setId(Object f);

	/**
	 * Return a set of ids ({@code String}s) of activities.
	 * @return a set of ids ({@code String}s) of activities.
	 */
	public  Set getActivities();

	/**
	 * Return class name of the administrator.
	 * @return class name of the administrator.
	 */
	public Class getAdministratorClass();

	/**
	 * Set class name of the administrator.
	 * @param className class name of the administrator.
	 */
	public void setAdministratorClass(Class className);

	/**
	 * Return class name of the guard.
	 * @return class name of the guard.
	 */
	public Class getGuardClass();

	/**
	 * Set class name of the guard.
	 * @param className class name of the guard.
	 */
	public void setGuardClass(Class className);

	/**
	 * Return class name of the link.
	 * @return class name of the link.
	 */
	public Class getLinkClass();


	/**
	 * Counterpart of getLinkClass; sets the class used for links.
	 */
	public void setLinkClass(Class className);

	/**
	 * Returns a deep copy of this config.
	 * @return deep copy
	 */
    public Object clone();

    /**
     * Listeners are told about activities added to or removed from this configuration.
     */
    public void addActivityListener(ActivityListener l);
	public void removeActivityListener(ActivityListener l);

	/**
	 * Set resource bundle name for this object.
	 * @param name full name of the resource boundle name.
	 */
	public void setBundleName(String name);

	/**
	 * Returns a bundle name for this object. Full name is returned.
	 * @return full name of the resource bundle
	 */
	public String getBundleName();

	/**
	 * Provides information about added or removed activity to the parent.
	 */
	public interface ActivityListener {

		/**
		 * Called when an activity is addeed.
		 * @param a ID of the added activity
		 */
		public void onActivityAdded(String a);

		/**
		 * Called when an activity is removed.
		 * @param a id of the removed activity
		 */
		public void onActivityRemoved(String a);
	}


}
