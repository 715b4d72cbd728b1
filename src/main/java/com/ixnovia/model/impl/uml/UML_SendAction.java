/*
 * Action that sends a signal, held in a public field and returned as is; visitors reach their
 * SendAction overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;
import com.ixnovia.model.SendAction;
import com.ixnovia.model.Signal;

public class UML_SendAction extends UML_Action implements SendAction {
	   /**
	    * Null until assigned.
	    */
	   public Signal signal;

	   public UML_SendAction(UML_ModelI model, String id, String tagName) {
	      super(model, id, tagName);
	   }

		public Signal getSignal() {
			return signal;
		}

	   public Object accept(ModelVisitor v, Object data) {
	      return v.visit(this, data);
	   }
}
