package com.ixnovia.active;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.model.Action;

import java.util.ResourceBundle;
import java.util.Set;

/**
 Interface to access a single active object.
 It is designed to be accessed locally even if the relevant active object
 is located on a remote site.
 Implementers must be carefull to implement methods that must act upon an active object
 without returning its object representation in two special cases. First is a checkout
 that must copy a subtree of the object and return the subtree rather than
 a copy of its 'Active' interface. The other case is when an object is
 returned because of its marshalling requirements.
 */
public interface Active extends Annotated {

  /**
   * Returns ID of this object.
   * @return ID of this object.
   */
  public Object getId();

  /**
   * Returns a list of activities of this active.
   * @return a list of activities of this active.
   */
  public Set getActivities();

  /**
   * Returns an activity by its ID.
   * @param id ID of the activity.
   * @return Activity of the given id.
   * @throws NoSuchActivityException if no such activity
   */
  public Activity getActivity(String id)
      throws NoSuchActivityException;

  /**
   * Returns an activity by its name.
   * @param name Name of the activity.
   * @return Activity of the given name.
   * @throws NoSuchActivityException if no such activity.
   */
  public Activity getActivityByName(String name)
            throws NoSuchActivityException;

  /**
   * Returns true if activity exists. Does not check if allowed.
   * @param id If of the activity
   * @return true if exist, false otherwise.
   */
  public boolean hasActivity(String id);

  /**
   * Returns true if activity exists. Does not check if allowed.
   * @param name Name of the activity.
   * @return true if exist, false otherwise.
   */
  public boolean hasActivityByName(String name);

  /**
   * Return guard checking acces to activities.
   * @return guard checking acces to activities.
   */
  public ActivityGuard getActivityGuard();

  /**
   * Return administrator.
   * @return administrator.
   */
  public ActiveAdministrator getAdministrator();

  /**
   * Return session.
   * @return session.
   */
  public ActiveSession getSession();

  /**
   * Create new link.
   * @return new link.
   */
  public ActiveSessionLink createLink() throws ActiveSessionException;

  /**
   * Return a set of names (Strings) of allowed activities.
   * @return a set of names (Strings) of allowed activities.
   */
  public Set getAllowedActivities();

  /**
   * Returns configuration.
   * @return configuration.
   */
  public ActiveConfiguration getConfiguration();

  /**
   * Dispatch event to all listeners.
   * @param event event to be dispatched.
   * @return an array of DispatchStatus, one for every listener.
   */
  public DispatchStatus [] dispatchEvent(Action event);


  /**
   * Returns a bundle for this object.
   * @return bundle resources.
   */
  public ResourceBundle getBundle();
}
