/*
 * Resource bundle that looks each key up first in an optional custom bundle and then in the system
 * messages bundle for the same locale; its keys are the union of both when a custom bundle is
 * present.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.util.EnumerationUnion;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SMResourceBundle extends ResourceBundle{
	private final ResourceBundle custom;
	private final ResourceBundle system;
	private Locale locale;

	public SMResourceBundle(ResourceBundle custom, Locale locale) {
		this.locale = locale;
		this.custom = custom;
		system = ResourceBundle.getBundle("com.ixnovia.statemachine.messages", locale);
	}
	
	protected Object handleGetObject(String key){
		Object obj = null;
		if(custom != null){
			try{
				// A key missing from the custom bundle is ignored here; the system lookup then
				// throws MissingResourceException if it is absent there too.
				obj = custom.getObject(key);
			}catch(MissingResourceException e){
				// falls back to the system bundle
			}
		}
		return obj != null ? obj : system.getObject(key);
	}

	public Enumeration getKeys() {
		return custom != null ? (Enumeration) new EnumerationUnion(system.getKeys(), custom.getKeys()) : system.getKeys();
	}

	public Locale getLocale() {
		return locale;
	}

}
