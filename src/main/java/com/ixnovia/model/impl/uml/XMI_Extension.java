/*
 * Holds the content of one XMI.extension, such as the DOM built from its nested tags, together
 * with its xmi.extender and xmi.extenderID values, all set at construction.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Extension;

public class XMI_Extension implements Extension {

	private Object data;
	private String extender;
	private String extenderID;

	public XMI_Extension(Object data, String extender, String extenderID) {
		super();
		this.data = data;
		this.extender = extender;
		this.extenderID = extenderID;
	}

	public String getExtender() {
		return extender;
	}
	
	public String getExtenderID() {
		return extenderID;
	}
	
	public Object getData() {
		return data;
	}
	
}
