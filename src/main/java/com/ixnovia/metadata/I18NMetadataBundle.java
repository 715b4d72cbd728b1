package com.ixnovia.metadata;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Metadata resource bundle providing an abstract
 * implementation for internationalized
 * metadata.
 */
public abstract class I18NMetadataBundle 
          extends ResourceBundle
{
	/**
	 * The map holds the localized values for the three metadata keys and is filled through the
	 * protected setters, normally in a subclass constructor.
	 */
	private final Map map;
	private final Vector vector;
	
	/**
	 * Constructor.
	 */
	public I18NMetadataBundle()
	{
	    this.map =new HashMap();
	    this.vector = new Vector();
	    // getKeys always reports these three keys, even if a setter never filled one, in which
	    // case handleGetObject returns null for it.
	    this.vector.add(I18NMetadata.NAME_KEY);
	    this.vector.add(I18NMetadata.DESCR_KEY);
	    this.vector.add(I18NMetadata.SUBJECT_KEY);	        
	}
	
	/**
	 * Set the name.
	 * @param name
	 */
	protected void setName(String name)
	{
	    this.map.put(I18NMetadata.NAME_KEY, name);
	}
	
	/**
	 * Set the description.
	 * @param descr
	 */
	protected void setDescription(String descr)
	{
	    this.map.put(I18NMetadata.DESCR_KEY, descr);
	}
	
	/**
	 * Set the subject.
	 * @param subject
	 */
	protected void setSubject(String subject)
	{
	    this.map.put(I18NMetadata.SUBJECT_KEY, subject);
	}

	/**
	 * @see java.util.ResourceBundle#handleGetObject(String)
	 */
	protected Object handleGetObject(String key) 
	{
		// Returning null makes ResourceBundle fall back to the parent bundle and, if none supplies
		// the key, throw MissingResourceException.
		return this.map.get(key);
	}

	/**
	 * @see java.util.ResourceBundle#getKeys()
	 */
	public Enumeration getKeys() 
	{
		return vector.elements();
	}	
}
