/*
 * PropertyMetadata extends DefaultMetadata with a java.util.Properties object that is held by
 * reference and exposed through a getter and a setter. The ten inherited fields behave as in the
 * superclass. The properties take no part in the inherited match, equals, hashCode, toString or
 * marshallContent.
 */
package com.ixnovia.metadata;

import com.ixnovia.marshalling.objects.StringObject;

import java.util.Properties;

/**
 * A simple, default implementation of Metadata with additional
 * properties information.
 */
public class PropertyMetadata
          extends DefaultMetadata
{
	//The properties
	private Properties properties;
	
	/**
	 * The ten fields go to the superclass unchanged. The Properties reference is stored without
	 * copying, so the caller's later changes to it are visible here, and it may be null.
	 */
	public PropertyMetadata(String name,
	                       String description,
	                       String subject,
	                       String creator,
	                       String publisher,
	                       String date,
	                       String type,
	                       String language,
	                       String format,
	                       String location,
	                       Properties properties)
	{
	    super(name, description, subject, creator, publisher, date, type, language, format, location);
		this.properties = properties;
	}
	
	/**
	 * This delegates to the superclass's StringObject constructor, which calls toString on each of
	 * the ten arguments, so none of them may be null.
	 */
	public PropertyMetadata(StringObject name,
	                       StringObject description,
	                       StringObject subject,
	                       StringObject creator,
	                       StringObject publisher,
	                       StringObject date,
	                       StringObject type,
	                       StringObject language,
	                       StringObject format,
	                       StringObject location,
						   Properties properties)
	{
	    super(name, description, subject, creator, publisher, date, type, language, format, location);
		this.properties = properties;
	}

	/**
	 * Every field, including the properties, stays null until it is set.
	 */
	public PropertyMetadata()
	{

	}

	/**
	 * Get the properties.
	 */
	public Properties getProperties()
	{
		// The stored reference itself is returned, so changes made through it affect this
		// instance.
		return this.properties;
	}
	
	/**
	 * Set this objects properties.
	 * @param properties
	 */
	public void setProperties(Properties properties)
	{
		// The reference replaces the previous one without copying, and null is accepted.
		this.properties = properties;
	}
}
