/*
 * Package is a namespace; it inherits ownership and path lookup and differs only by dispatching
 * visitors to the Package overload.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.ModelVisitor;

public class UML_Package extends UML_Namespace implements com.ixnovia.model.Package {
	   public UML_Package(UML_ModelI model, String id, String tagName) {
		      super(model, id, tagName);
		   }

		   public Object accept(ModelVisitor v, Object data) {
		      return v.visit(this, data);
		   }
}
