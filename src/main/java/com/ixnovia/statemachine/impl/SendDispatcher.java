/*
 * Dispatcher for a transition that carries a signal event and a send action. It stores both next
 * to the source instance, transition and context it passes to the superclass.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.SendAction;
import com.ixnovia.model.SignalEvent;
import com.ixnovia.model.Transition;

public class SendDispatcher extends AbstractDispatcher {

    final SignalEvent event;
    final SendAction action;

    public SendDispatcher(StateVertexInstance sourceInstance, Transition outgoing, SignalEvent event, SendAction action, StateMachineContext context) {
        super(sourceInstance, outgoing, context);
        this.event = event;
        this.action = action;
    }
}
