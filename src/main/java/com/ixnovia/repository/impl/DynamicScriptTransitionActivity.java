package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.model.Event;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.statemachine.TransitionActivity;

/**
 * A script implementation of a transition activity. State condition is not supported.
 * <p/>
 */
public class DynamicScriptTransitionActivity extends DynamicScriptActivity implements TransitionActivity {
  /**
   * Not set by this class.
   */
  protected Stamp targetsc;


  /**
   * targetStateCondition is not passed on; the link becomes the parent's execLink.
   */
  public DynamicScriptTransitionActivity(String activity_id, String name, String description, DocumentLink execLinkString, String targetStateCondition) throws StateConditionException {
    super(activity_id, name, description, execLinkString);
    /// todo: implement support for target stateconditions
  }

  /**
   * Always returns null, as do getInputParameterTemplate and getTrigger; Activity calls still go
   * to the script delegate.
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
