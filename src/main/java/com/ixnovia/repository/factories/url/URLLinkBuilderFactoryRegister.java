/*
 * Maps short implementation ids to link builder factories. The map is static and private and is
 * filled only in the static block, so every instance of this class shares it and only reads it
 * afterward. Ids missing from the map make `getFactory` return null.
 */
package com.ixnovia.repository.factories.url;

import java.util.HashMap;
import java.util.Map;

public class URLLinkBuilderFactoryRegister
{
	private static final Map register = new HashMap(); 
			
	/**
	 * Each id is a URL-facing key, and each implementation package supplies its own nested
	 * `Factory`.
	 */
	static
	{
		//	 register default factories 
		register.put("repository", new DefaultURLLinkBuilder.Factory());
		register.put("local", new com.ixnovia.repository.impl.local.URLLinkBuilder.Factory());
		register.put("db", new com.ixnovia.repository.impl.db.URLLinkBuilder.Factory());
		register.put("dlg", new com.ixnovia.repository.impl.delegate.URLLinkBuilder.Factory());
	}


	/**
	 * Returns null for an unknown id, including null itself, since `HashMap` accepts a null key.
	 */
	public URLLinkBuilderFactory getFactory(String implId)
	{
		return (URLLinkBuilderFactory) register.get(implId);
	}

	
}
