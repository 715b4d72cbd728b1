/*
 * Event triggered by a signal; the signal is a public field returned unchanged, and visitors reach
 * their SignalEvent overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.Signal;
import com.ixnovia.model.SignalEvent;

public class UML_SignalEvent extends UML_Event implements SignalEvent {
	   public Signal signal;

	   public UML_SignalEvent(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }

	   public Signal getSignal() {
		   return signal;
	   }

}
