package com.ixnovia.model;

/**
 * Any ModelElement might have an Extension. The Extension allows for labeling
 * ModelElements for partial stereotyping, such as UI-Guide elements.
 */
public interface Extension {
	/**
	 * Extender name and id identify who attached this extension.
	 */
	public String getExtender();
	public String getExtenderID();
    
    /**
     * Get the data of this Extension.
     */
	public Object getData();
}
