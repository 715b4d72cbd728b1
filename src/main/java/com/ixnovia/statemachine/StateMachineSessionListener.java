/*
 * Session callbacks for a machine's model being replaced and for its priority conditions being
 * added, removed or changed; the replacement and change callbacks also receive the previous model
 * or condition.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.model.PriorityCondition;

public interface StateMachineSessionListener extends ActiveSessionListener {
    void onSetStateMachineModel(StateMachine machine, com.ixnovia.model.StateMachine oldModel);
    void onStateConditionAdded(StateMachine machine, PriorityCondition cond);
    void onStateConditionRemoved(StateMachine machine, PriorityCondition cond);
    void onStateConditionChanged(StateMachine machine, PriorityCondition oldCond, PriorityCondition newCond);
}
