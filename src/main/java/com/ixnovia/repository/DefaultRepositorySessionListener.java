/*
 * Gives each session listener callback a neutral default: event methods do nothing, query methods
 * return null or an empty array, and the on-get and on-set hooks hand back their input unchanged,
 * so a subclass alters only the hooks it overrides.
 */
package com.ixnovia.repository;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.repository.impl.memory.MemoryRepositoryHandler;
import com.ixnovia.statemachine.StateMachine;

import java.util.Map;
import java.util.Set;

/**
 * The default implementation of the <code>RepositorySessionListener</code> interface.
 * Useful in cases, when only some methods should be overriden.
 */
public class DefaultRepositorySessionListener implements RepositorySessionListener {

  public void closing(RepositoryHandler session) {
  }

  public void onLogin(RepositoryHandler session) {
  }

  public void onLogout(RepositoryHandler session) {
  }

  public void currentDocumentChange(RepositoryHandler session) {
  }

  public void currentFolderChange(RepositoryHandler session) {
  }

  public void documentAdded(RepositoryDocument doc) {
  }

  public void beforeDocumentRemoved(RepositoryDocument doc) {
  }

  public void afterDocumentRemoved(RepositoryFolder par, String name) {
  }

  public void annotationSet(RepositoryDocument doc, String key, Object value) {
  }

  public void annotationUnset(RepositoryDocument doc, String key) {
  }

  public void beginWrite(RepositoryDocument doc, DivertStreamManager strms) {
  }

  public void endWrite(RepositoryDocument doc) {
  }

  /**
   * No alias and no configuration bean by default, so callers of these two get null.
   */
  public String getAlias() {
    return null;
  }

  public ListenerConfigurator getConfigBean() {
    return null;
  }

  /**
   * An empty array rather than null, so callers can loop without a null check.
   */
  public ExecutableActivity[] getActivities() {
    return new ExecutableActivity[0];
  }

  /**
   * Initialization hooks, for a memory handler here and for any session further down, both
   * ignored.
   */
  public void onInitialized(MemoryRepositoryHandler memoryRepositoryHandler) {
  }

  /**
   * Returns the document to use in place of <code>doc</code>; this default returns it unchanged.
   */
  public RepositoryDocument onGetChild(RepositoryFolder parent, String name, RepositoryDocument doc) {
    return doc;
  }

  /**
   * Returns the same map, so the children callers see are not filtered.
   */
  public Map onGetChildren(RepositoryFolder parent, Map docs) {
    return docs;
  }

  /**
   * Passes the activity set through unchanged.
   */
  public Set onGetActivities(RepositoryDocument doc, Set activities) {
    return activities;
  }

  /**
   * Returns the proposed name as is.
   */
  public String onSetName(RepositoryDocument doc, String newName) {
    return newName;
  }

  /**
   * State machine model and condition events are ignored by default.
   */
  public void onSetStateMachineModel(StateMachine sm, com.ixnovia.model.StateMachine model) {
  }

  public void onStateConditionAdded(StateMachine sm, PriorityCondition condition) {
  }

  public void onStateConditionRemoved(StateMachine sm, PriorityCondition condition) {
  }

  public void onStateConditionChanged(StateMachine sm, PriorityCondition oldCondition, PriorityCondition newCondition) {
  }

  public void onInitialized(RepositoryHandler session) {
  }


}
