package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.model.Event;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.statemachine.TransitionActivity;

/**
 * A java implementation of a transition activity. State condition is not supported.
 * <p/>
 */
public class DynamicJavaTransitionActivity extends DynamicJavaActivity implements TransitionActivity {
  /**
   * Not set by this class.
   */
  protected Stamp targetsc;


  /**
   * Same folder and link handling as DynamicJavaActivity.
   */
  public DynamicJavaTransitionActivity(String activityId, RepositoryFolder base, String targetStateCondition, DocumentLink link) throws StateConditionException {
    super(activityId, base, link);
    /// todo: implement support for target stateconditions
  }

  /**
   * Always returns null, as do getInputParameterTemplate and getTrigger; Activity calls still go
   * to the Java delegate.
   */
  public Object run(Active target, Object param) {
    /// todo: implement
    return null;
  }

  public Object getInputParameterTemplate() {
    /// todo: implement
    return null;
  }

  public Event getTrigger() {
    /// todo: implement
    return null;
  }
}
