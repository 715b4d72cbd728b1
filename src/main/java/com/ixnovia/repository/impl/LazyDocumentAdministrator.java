/*
 * Acts as the security and state-machine administrator of one repository document, building a
 * SecuritySubjectAdministratorImpl for that document on first use and forwarding nearly every call
 * to it. getActivities combines the delegate's activities with the standard folder or document
 * activities, the security-subject activities, and extra activities chosen by the document's path,
 * which mark it as a user or role entry. refresh rebuilds both this administrator's delegate and
 * the document's LazyConfiguration, so that the configuration is reloaded before the new delegate
 * is built.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministratorException;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.Action;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateMachine;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentAdministrator;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.activities.EnableRoleActivity;
import com.ixnovia.repository.impl.activities.EnableUserActivity;
import com.ixnovia.repository.impl.activities.GetUserDefaultRoleActivity;
import com.ixnovia.repository.impl.activities.SetAdminRoleActivity;
import com.ixnovia.repository.impl.activities.SetPasswordActivity;
import com.ixnovia.repository.impl.activities.SetUserDefaultRoleActivity;
import com.ixnovia.repository.impl.activities.SetUserSpecificPropertiesActivity;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubjectActivity;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.impl.SecuritySubjectAdministratorImpl;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.statemachine.TransitionActivity;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class LazyDocumentAdministrator implements RepositoryDocumentAdministrator {

  /**
   * Null until getDelegate first runs; refresh sets it back to null.
   */
  SecuritySubjectAdministratorImpl delegate;

  private AbstractDocument doc;

  public LazyDocumentAdministrator(Active active) {
    // The active object must be an AbstractDocument, or the cast throws ClassCastException.
    doc = (AbstractDocument) active;
  }

  /**
   * Asks the current activity guard and throws the repository's SecurityException, not
   * java.lang.SecurityException, when the activity is not allowed.
   */
  final void checkActivity(Activity act) {
    if (!getActivityGuard().allowed(act)) {
      throw new com.ixnovia.security.SecurityException("activity '" + act.getName() + "' is prohibited.");
    }
  }

  /**
   * Creates and initializes the delegate on first call. NoSuchActivityException from initialize is
   * wrapped unchecked, so callers do not have to declare it.
   */
  protected SecuritySubjectAdministratorImpl getDelegate() {
    try {
      if (delegate == null) {
        delegate = new SecuritySubjectAdministratorImpl(doc);
        delegate.initialize();
      }
      return delegate;
    } catch (NoSuchActivityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void associateRole(Role role, String actId, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
    getDelegate().associateRole(role, actId, scAlias);
  }

  @Override
  public void dissociateRole(Role role, String actId, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
    getDelegate().dissociateRole(role, actId, scAlias);
  }

  @Override
  public Set getRoles(String actId, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
    return getDelegate().getRoles(actId, scAlias);
  }

  @Override
  public Activity getActivityByName(String name) throws NoSuchActivityException {
    return getDelegate().getActivityByName(name);
  }

  /**
   * Left empty because initialization happens lazily in getDelegate.
   */
  @Override
  public void initialize() {
  }

  @Override
  public void setOwnerRole(Role role, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
    getDelegate().setOwnerRole(role, scAlias);
  }

  @Override
  public Role getOwnerRole(String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
    return getDelegate().getOwnerRole(scAlias);
  }

  @Override
  public void setStrategy(String actId, StateConditionStrategy strategy, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
    getDelegate().setStrategy(actId, strategy, scAlias);
  }

  @Override
  public StateConditionStrategy getStrategy(String actId, String scAlias) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
    return getDelegate().getStrategy(actId, scAlias);
  }

  @Override
  public void addCondition(PriorityCondition condition) throws StateMachineAdministratorException {
    getDelegate().addCondition(condition);
  }

  @Override
  public void updateCondition(String alias, String newAlias, String expression, int priority) throws StateMachineAdministratorException, NoSuchStateCondition, StateConditionException {
    getDelegate().updateCondition(alias, newAlias, expression, priority);
  }

  @Override
  public void removeCondition(String alias) throws StateMachineAdministratorException, NoSuchStateCondition {
    getDelegate().removeCondition(alias);
  }

  @Override
  public void removeConditions() throws StateMachineAdministratorException {
    getDelegate().removeConditions();
  }

  @Override
  public PriorityCondition getCondition(String alias) throws StateMachineAdministratorException, NoSuchStateCondition {
    return getDelegate().getCondition(alias);
  }

  @Override
  public boolean hasCondition(String alias) {
    return getDelegate().hasCondition(alias);
  }

  @Override
  public Set getConditions() throws StateMachineAdministratorException {
    return getDelegate().getConditions();
  }

  @Override
  public StateMachine getMachineModel() throws StateMachineAdministratorException {
    return getDelegate().getMachineModel();
  }

  @Override
  public void setMachineModel(String smmid) throws StateMachineAdministratorException, StateMachineException, NoSuchModelExeption {
    getDelegate().setMachineModel(smmid);
  }

  @Override
  public void enableActivity(String actId, String scAlias, boolean enable) throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException {
    getDelegate().enableActivity(actId, scAlias, enable);
  }

  @Override
  public boolean isActivityEnabled(String actId, String scAlias) throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException {
    return getDelegate().isActivityEnabled(actId, scAlias);
  }

  @Override
  public Stamp getStamp() {
    return getDelegate().getStamp();
  }

  @Override
  public void addMachineListener(StateMachineListener sml) {
    getDelegate().addMachineListener(sml);
  }

  @Override
  public void removeMachineListener(StateMachineListener sml) {
    getDelegate().removeMachineListener(sml);
  }

  @Override
  public void setActivityGuard(ActivityGuard ag) throws ActiveAdministratorException {
    getDelegate().setActivityGuard(ag);
  }

  @Override
  public ActivityGuard getActivityGuard() throws ActiveAdministratorException {
    return getDelegate().getActivityGuard();
  }

  @Override
  public void addActivity(String activityId) throws ActiveAdministratorException, NoSuchActivityException {
    getDelegate().addActivity(activityId);
  }

  @Override
  public void addActivity(Activity activity) throws ActiveAdministratorException {
    getDelegate().addActivity(activity);
  }

  @Override
  public void removeActivity(String activityId) throws ActiveAdministratorException, NoSuchActivityException {
    getDelegate().removeActivity(activityId);
  }

  @Override
  public Set getActivities() throws ActiveAdministratorException {
    // Unlike most methods here, this one returns the extended set rather than the delegate's set
    // alone.
    return getActivitiesInternal();
  }

  /**
   * Builds a fresh set on each call. The LinkedHashSet keeps insertion order, with the delegate's
   * own activities first, and drops entries that are equal to ones already added.
   */
  protected Set getActivitiesInternal() {
    Set acts = new LinkedHashSet(getDelegate().getActivities());
    // A folder gets the folder activity set; any other document gets the document activity set.
    if (doc instanceof RepositoryFolder) {
      acts.addAll(RepositoryDocumentActivity.getFolderActivities().values());
    } else {
      acts.addAll(RepositoryDocumentActivity.getDocumentActivities().values());
    }
    acts.addAll(SecuritySubjectActivity.getSecuritySubjectActivities().values());

    try {
      // getPathInternal can throw IOException, which is rethrown unchecked. Path
      // "/.security/users/u1" adds the five user activities and "/.security/roles/r1" adds the two
      // role activities; a path can match at most one prefix.
      String path = doc.getPathInternal();
      // user documents get the user management activities
      if (path.startsWith("/.security/users/")) {
        // New activity objects bound to this document are created on every call.
        SetPasswordActivity spa = new SetPasswordActivity(doc);
        SetUserDefaultRoleActivity sdr = new SetUserDefaultRoleActivity(doc);
        GetUserDefaultRoleActivity gdr = new GetUserDefaultRoleActivity(doc);
        SetUserSpecificPropertiesActivity ssp = new SetUserSpecificPropertiesActivity(doc);
        EnableUserActivity eua = new EnableUserActivity(doc);

        acts.add(spa);
        acts.add(sdr);
        acts.add(gdr);
        acts.add(ssp);
        acts.add(eua);
      }
      // role documents get the role management activities
      if (path.startsWith("/.security/roles/")) {
        EnableRoleActivity era = new EnableRoleActivity(doc);
        SetAdminRoleActivity sar = new SetAdminRoleActivity(doc);
        acts.add(era);
        acts.add(sar);
      }
      return acts;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Activity getActivity(String activityId) throws ActiveAdministratorException, NoSuchActivityException {
    // Looks up through the delegate only, not through the extended set built by
    // getActivitiesInternal.
    return getDelegate().getActivity(activityId);
  }

  @Override
  public boolean hasActivity(String activityId) throws ActiveAdministratorException {
    return getDelegate().hasActivity(activityId);
  }

  @Override
  public void update(String eventExpression) throws StateMachineException {
    getDelegate().update(eventExpression);
  }

  @Override
  public Set getTransitions() {
    return getDelegate().getTransitions();
  }

  @Override
  public TransitionActivity getTransition(String id) {
    return getDelegate().getTransition(id);
  }

  /**
   * Dispatches a state machine event.
   *
   * @param action Action to be dispatched to the machine set up for the
   * document
   */
  @Override
  public DispatchStatus[] dispatchEvent(Action action) {
    return getDelegate().dispatchEvent(action);
  }
  
    @Override
    public boolean isFinished() {
        return getDelegate().isFinished();
    }

    @Override
    public void reset() throws StateMachineAdministratorException {
        getDelegate().reset();
    }

  /**
   * Forces reloading the configuration from the document.
   */
  public void refresh() {
    // Order matters: the old delegate is dropped, then the configuration reloads from the
    // document, then a new delegate is built. The cast requires the document's configuration to be
    // a LazyConfiguration.
    this.delegate = null;
    ((LazyConfiguration) doc.getConfiguration()).refresh();
    getDelegate();
  }
}
