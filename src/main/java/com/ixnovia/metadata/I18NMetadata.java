package com.ixnovia.metadata;

import com.ixnovia.util.ResourceBundleHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Abstract implementation of Metadata for
 * internationalized metadata.
 */
public abstract class I18NMetadata 
          implements Metadata
{
    /**
     * The name key.
     */
    public static final String NAME_KEY        = "com.ixnovia.space.impl.I18Metadata.name";
    
    /**
     * The description key.
     */
    public static final String DESCR_KEY       = "com.ixnovia.space.impl.I18Metadata.description";
    
    /**
     * The subject key.
     */
    public static final String SUBJECT_KEY     = "com.ixnovia.space.impl.I18Metadata.subject";
    
    /**
     * The creator.
     */
    protected String     creator;
    
    /**
     * The publisher.
     */
	protected String     publisher;
    
    /**
     * The date.
     */
	protected Date       date;
    
    /**
     * The type.
     */
	protected String     type;
    
    /**
     * The format.
     */
	protected String     format;
    
    /**
     * The location.
     */
	protected String     location;
    
    /**
     * The resource bundle's name.
     */
	protected String     bundleName;
    
    /**
     * The resource bundle.
     */
	protected ResourceBundle bundle;
        
    /**
     * Constructor.
     * @param creator
     * @param publisher
     * @param date
     * @param type
     * @param format
     * @param location
     */
    public I18NMetadata(String creator,
	                    String publisher,
	                    Date   date,
	                    String type,
	                    String format,
	                    String location)
    {
        this.creator   = creator;
        this.publisher = publisher;
        this.date      = date;
        this.type      = type;
        this.format    = format;
        this.location  = location;
        
        //Resource bundle name corresponds to implementation class name plus Bundle
        this.bundleName = getClass().getName() + "Bundle";
		// The bundle is looked up by the runtime subclass name plus "Bundle" in the default
		// locale. If no such bundle exists, ResourceBundle.getBundle throws
		// MissingResourceException and construction fails.
		this.bundle   = ResourceBundle.getBundle(bundleName);
    }
    
    /**
     * Sets the locale. This method controls what locale is actually invoked by
     * the methods in this class, so the date and name fields may be
     * returned in a linguistically proper form.
     * @param locale The linguistically preferred locale, e.g. US English.
     */
    public void setLocale(Locale locale)
    {
        // The bundle is replaced rather than mutated, so the localized name, description, subject,
        // date and language all follow the new locale. This makes the object locale-stateful,
        // which is why match is synchronized.
        bundle = ResourceBundle.getBundle(bundleName, locale);
    }
    
    /**
     * Gets the locale.
     * @return The locale.
     */
    public Locale getLocale()
    {
        return bundle.getLocale();
    }
    
    //Metadata implementation
    
    /**
     * Gets the name.
     * @return The name.
     */
    public String getName()
    {
        // The name, description and subject come from the bundle, not from fields, so they change
        // with the current locale.
        return ResourceBundleHelper.getString(bundle, 
                                              NAME_KEY);
    }
    
    /**
     * Gets the description. 
     * @return The description.
     */
    public String getDescription()
    {
        return ResourceBundleHelper.getString(bundle, 
                                              DESCR_KEY);
    }
    
    /**
	 * Gets the subject.
	 * @return The subject.
	 */
    public String getSubject()
    {
        return ResourceBundleHelper.getString(bundle, 
                                              SUBJECT_KEY);
    }
    
    //non-internationalized fields
    /**
     * Gets the creator.
     * @return The creator.
     */
	public String getCreator()
	{
        return creator;
	}
	
    /**
     * Gets the publisher.
     * @return The publisher.
     */
	public String getPublisher()
	{
        return publisher;
	}
	
    /**
     * Gets the creation date.
     * @return The creation date.
     */
	public String getDate()
	{
	     // A date formatter is built on every call in MEDIUM style for the bundle's locale. A null
	     // date yields null.
	     if (date == null)
	         return null;
	     DateFormat dateFormatter =
	    	           DateFormat.getDateInstance(DateFormat.MEDIUM,
	    	           		                      bundle.getLocale());
	    	  
	     return dateFormatter.format(date);
	}
	
    /**
     * Gets the type.
     * @return The type.
     */
	public String getType()
	{
        return type;
	}
	
    /**
     * Gets the language.
     * @return The language.
     */
	public String getLanguage()
	{
        // The value is three-letter ISO codes joined by "_", for example "eng_USA".
        // getISO3Language and getISO3Country throw MissingResourceException when a locale has no
        // three-letter code.
        return bundle.getLocale().getISO3Language() + "_" + bundle.getLocale().getISO3Country();
	}
	
	/**
	 * Get the format.
	 */
	public String getFormat()
	{
        return format;
	}
    /**
     * Gets the location.
     * @return The location.
     */
	public String getLocation()
	{
        return location;
	}

	/**
     * Tests whether this Metadata matches the supplied Metadata.
     * @param template The supplied Metadata. Note: This Metadata serves as
     *                 a template of the required Metadata fields.
     * @return True, if this Metadata instance matches the template Metadata,
     *         false otherwise.
	 */
	public synchronized boolean match(Metadata template)
	{
		//first, set locale of this to locale of template
		//before matching
		
		Locale origLoc = this.getLocale();
		
		// When the template is also I18NMetadata, this object switches to its locale, so localized
		// fields compare in the same language. Other templates are compared in this object's
		// current locale.
		if (template instanceof I18NMetadata)
		{
		    setLocale(((I18NMetadata)template).getLocale());
		}
		
		//try{...} here to ensure that the locale
		//of this object is restored to its orig value
		//after matching
		
		try
		{
		
			// As in DefaultMetadata, a null template field is a wildcard. A template with a null
			// date returns null from getDate, so its date acts as a wildcard too.
			if(template.getName() != null && !template.getName().equals(this.getName()))
				return false;
			else if(template.getDescription() != null && !template.getDescription().equals(this.getDescription()))
				return false;
			else if(template.getSubject() != null && !template.getSubject().equals(this.getSubject()))
	            return false;
			else if(template.getCreator() != null && !template.getCreator().equals(this.getCreator()))
				return false;
			else if(template.getPublisher() != null && !template.getPublisher().equals(this.getPublisher()))
	            return false;
			else if(template.getDate() != null && !template.getDate().equals(this.getDate()))
	            return false;
			else if(template.getType() != null && !template.getType().equals(this.getType()))
	            return false;
			else if(template.getLanguage() != null && !template.getLanguage().equals(this.getLanguage()))
	            return false;
			else if(template.getFormat() != null && !template.getFormat().equals(this.getFormat()))
	            return false;
			else if(template.getLocation() != null && !template.getLocation().equals(this.getLocation()))
	            return false;
			else
				return true;
			}
		finally
		{
		    //restore locale of this object to original value
		    setLocale(origLoc);
		}
	}
}
