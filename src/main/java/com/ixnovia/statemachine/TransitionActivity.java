package com.ixnovia.statemachine;

import com.ixnovia.active.RunnableActivity;
import com.ixnovia.model.Event;

/**
 * Represents executable activity for transition in the statemachine.
 * 
 */
public interface TransitionActivity extends RunnableActivity {
    /**
     * The event that triggers this transition.
     */
    Event getTrigger();
}
