package com.ixnovia.statemachine.impl;

import com.ixnovia.active.DispatchLog;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.marshalling.objects.DefaultNameRegister;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.model.Action;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineConfiguration;

import java.util.Map;

/**
 * This class provides the context in which all elements will run: 
 * activity, condition, concurrent dispatching and state events
 * 
 */
public class StateMachineContext extends DefaultNameRegister {
    private DispatchStatus ds;
    private Action action;
    private Dispatcher disp;
    private StateMachine machine;

    /**
     * Without a dispatch log, a fresh status is made from the machine's bundle and the states
     * bundle prefix; with one, the status is built from the log.
     */
    public StateMachineContext(StateMachine machine, NameRegister parent, Map map, Action action, DispatchLog log) {
        super(parent, map);
        this.action = action;
        // without a log, a fresh status is built from the machine's bundle
        ds = log == null ? new DispatchStatus(machine.getBundle(),
                ((StateMachineConfiguration)machine.getConfiguration()).getStatesBundlePrefix()) :
                new DispatchStatus(log);
        this.machine = machine;
    }

    public Action getAction() {
        return action;
    }

    public DispatchStatus getStatus() {
        return ds;
    }

    /**
     * Null until setDispatcher is called.
     */
    public Dispatcher getDispatcher() {
        return disp;
    }

    public void setDispatcher(Dispatcher disp) {
        this.disp = disp;
    }

    public StateMachine getMachine() { return machine; }

}
