/*
 * Provides a transition activity whose every operation returns a fixed default: null for objects,
 * streams and tools, and false for each capability check. Id, name and description pass to the
 * DynamicActivity superclass. The target state condition argument is accepted but not stored, and
 * targetsc is never assigned in this class. Callers must therefore expect null from run, execute,
 * getInputTemplate, getActivityTool, getTransition and getTrigger.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.model.Event;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.Transition;
import com.ixnovia.statemachine.TransitionActivity;

import java.awt.Component;
import java.io.InputStream;

/**
 * A placeholder implementation of a transition activity; all operations return defaults.
 * <p/>
 */
public class DynamicTransitionActivity extends DynamicActivity implements TransitionActivity {
  protected Stamp targetsc;

  public Transition getTransition() {
    /// todo: implement
    return null;
  }

  /**
   * StateConditionException is declared, but nothing in this constructor throws it.
   */
  public DynamicTransitionActivity(String activity_id, String name, String description, String targetStateCondition) throws StateConditionException {
    super(activity_id, name, description);
  }

  public Object run(Active target, Object param) {
    /// todo: implement
    return null;
  }

  public Object getInputParameterTemplate() {
    /// todo: implement
    return null;
  }

  public InputStream getInputTemplate(Active t) throws ExecutableActivityException, MarshallingException {
    return null;
  }

  public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
    return null;
  }

  /**
   * requiresInput, producesOutput and requiresMarshalling all answer false, whatever the target.
   */
  public boolean requiresInput(Active target) {
    return false;
  }

  public boolean producesOutput(Active target) {
    return false;
  }

  public boolean requiresMarshalling() {
    return false;
  }

  public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
    return null;
  }

  public Event getTrigger() {
    /// todo: implement
    return null;
  }
}
