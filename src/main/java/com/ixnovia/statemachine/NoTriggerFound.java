/*
 * A warning-level dispatch event for an action that found no trigger. Its bundle text under KEY
 * receives the action in call form as action-param and the current state as state-param.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.AbstractDispatchEvent;
import com.ixnovia.active.DispatchEvent;
import com.ixnovia.active.DispatchLog;
import com.ixnovia.model.Action;
import com.ixnovia.model.Argument;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateConditionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class NoTriggerFound extends AbstractDispatchEvent {
    public static final String KEY = "statemachine.dispatch.log.no_trigger_found";
    
    public NoTriggerFound() {
        super();
    }
    
    public NoTriggerFound(DispatchLog log, Action a, String stamp) {
        super(log, prepareText(log.getBundle(), KEY), prepareReplacements(a, stamp, log.getBundle(), log.getStatesBundlePrefix()));
    }

    private static Map prepareReplacements(Action a, String stamp, ResourceBundle bundle, String prefix) {
        try {
            StringBuffer argsb = new StringBuffer();
            // Unlike the guard-failure event, this event writes the action name raw, without
            // looking it up in the bundle.
            argsb.append(a.getName());
            argsb.append('(');
            Argument[] args = a.getActualArguments();
            for (int i = 0; i < args.length; i++) {
                Argument arg = args[i];
                // StringBuffer.append(Object) writes a null result as the text null. Arguments are
                // joined by commas, so action close with no arguments gives close().
                argsb.append(arg.getValue().evaluate(null));
                if (i < args.length - 1) {
                    argsb.append(',');
                }
            }
            argsb.append(")");
            Map map = new HashMap();
            map.put("action-param", argsb.toString());
            // A non-empty stamp is parsed as a state condition and localized with the bundle and
            // prefix. A null or empty stamp is replaced by the statemachine.topstate entry; if
            // that entry is missing, MissingResourceException is thrown and not caught.
            if (stamp != null && !"".equals(stamp)) {
                stamp = StateConditionFactory.newInstance().parse(stamp).localize(bundle, prefix);
            } else {
                stamp = bundle.getString("statemachine.topstate");
            }
            map.put("state-param", stamp);
            return map;
        } catch (StateConditionException e) {
            throw new RuntimeException(e);
        }
    }

    public Severity getSeverity() {
        return DispatchEvent.Severity.WARNING;
    }

}
