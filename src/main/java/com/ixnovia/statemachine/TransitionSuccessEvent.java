/*
 * Logs a transition that succeeded as an INFO-level dispatch event. Its text is looked up under
 * KEY in the log's bundle, and its replacement map holds the call result and the localized current
 * state.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.AbstractDispatchEvent;
import com.ixnovia.active.DispatchEvent;
import com.ixnovia.active.DispatchLog;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.model.StateConditionFactory;

import java.util.HashMap;
import java.util.Map;

public class TransitionSuccessEvent extends AbstractDispatchEvent {

	public static final String KEY = "statemachine.dispatch.log.transition_success";
	
	public TransitionSuccessEvent() {

	}
	
	public TransitionSuccessEvent(DispatchLog log, Object result, String currentState) {
		// prepareText and prepareReplMap are static because they must run inside the super call,
		// before the instance exists.
		super(log, prepareText(log.getBundle(),KEY), prepareReplMap(log, result, currentState));
	}

	private static Map prepareReplMap(DispatchLog log, Object result, String currentState) {
		try {
			Map replMap = new HashMap();
			// A null result is stored as an empty string, so the map never holds a null under
			// result_param.
			replMap.put("result_param", result == null ? "" : result);
			// The state expression is parsed as a state condition and then localized with the
			// log's bundle and states prefix.
			String locs = StateConditionFactory.newInstance().parse(currentState).localize(log.getBundle(),log.getStatesBundlePrefix());
			replMap.put("state_param", locs );
			return replMap;
		} catch (StateConditionException e) {
			// A parse failure is rethrown unchecked, so the constructor declares no checked
			// exception.
			throw new RuntimeException(e);
		}		
	}
	
	public DispatchEvent.Severity getSeverity() {
		return DispatchEvent.Severity.INFO;
	}
}
