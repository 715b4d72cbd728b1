/*
 * Holder for an XMI document: header and extensions as generic elements, plus the model content
 * with its accessors.
 */
package com.ixnovia.model.impl.uml;

public class XMI {
	   public GenericElement header;
	   public GenericElement extensions;
	   public UML_ModelI content;

	   public UML_ModelI getContent() {
	      return content;
	   }

	   public void setContent(UML_ModelI content) {
	      this.content = content;
	   }
}
