/*
 * A warning-level dispatch event raised when a guard fails. Its text comes from the bundle entry
 * under KEY, filled with the guard expression as expr-param and with a localized call form of the
 * action as action-param.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.AbstractDispatchEvent;
import com.ixnovia.active.DispatchEvent;
import com.ixnovia.active.DispatchLog;
import com.ixnovia.model.Action;
import com.ixnovia.model.Argument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

public class GuardFailedEvent extends AbstractDispatchEvent {
    public List lines = new ArrayList();
    
    public static final String KEY = "statemachine.dispatch.log.guard_failed";
    
    public GuardFailedEvent() {
        super();
    }
    
    public GuardFailedEvent(DispatchLog log, Action action, String expr) {
        super(log, prepareText(log.getBundle(), KEY), prepareReplacements(action, expr, log));
    }

    private static Map prepareReplacements(Action action, String expr, DispatchLog log) {
        Map replMap = new HashMap();
        String prf = log.getStatesBundlePrefix();
        // With a non-empty prefix, the action name is looked up under prefix plus name; otherwise
        // it is looked up under the bare name. A missing entry becomes the key wrapped in
        // exclamation marks: prefix sm. and action open give key sm.open, and if that is absent
        // the name becomes !sm.open!.
        String actkey = prf != null && !"".equals(prf) ? prf + action.getName() : action.getName();
        String actionName;
        try {
            actionName = log.getBundle().getString(actkey);
        } catch (MissingResourceException e) {
            actionName = '!'  +actkey + '!';
        }
        replMap.put("expr-param", expr);
        StringBuffer actsb = new StringBuffer();
        actsb.append(actionName);
        actsb.append("(");
        Argument[] args = action.getActualArguments();
        // Each argument is evaluated through evaluate(null) and joined by commas without spaces,
        // so arguments 1 and x give open(1,x).
        for (int i = 0; i < args.length; i++) {
            Argument arg = args[i];
            actsb.append(arg.getValue().evaluate(null).toString());
            if (i < args.length -1) {
                actsb.append(",");
            }
        }

        actsb.append(")");
        
        replMap.put("action-param", actsb.toString());
        return replMap;
    }

    public Severity getSeverity() {
        return DispatchEvent.Severity.WARNING;
    }
}
