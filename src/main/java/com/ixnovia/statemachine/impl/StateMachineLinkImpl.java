/*
 * Session link for a state machine: the superclass links to the given machine, and
 * createMachineSession connects under an alias and returns the result as a StateMachineSession.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.impl.ActiveSessionLinkImpl;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.statemachine.StateMachineSessionLink;

import java.io.IOException;

public class StateMachineLinkImpl extends ActiveSessionLinkImpl implements StateMachineSessionLink
{
    public StateMachineLinkImpl(StateMachine machine) throws IOException {
        super(machine);
    }

    public StateMachineSession createMachineSession(String alias) throws NoSuchActiveException {  return (StateMachineSession)connect(alias);    }


}
