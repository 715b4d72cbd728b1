/*
 * A link that creates a state machine session for a given id, declaring NoSuchActiveException.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.active.NoSuchActiveException;

public interface StateMachineSessionLink extends ActiveSessionLink {
    StateMachineSession createMachineSession(String id) throws NoSuchActiveException;  
}
