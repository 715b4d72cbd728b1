/*
 * Contract for elements read from XMI: a tag name, an extension, and named feature values set and
 * read through setFeature and getFeature.
 */
package com.ixnovia.model.impl.uml;

import com.ixnovia.model.Extension;

import java.util.Collection;

public interface XMIElement {
	public String getXMITagName();
	public void setExtension(Extension e);

	Collection getFeature(String feature);

	void setFeature(String feature, Object value);
}
