package com.ixnovia.metadata;

/**
 * Definition of the interface to a member of a space. Metadata
 * provides general information (or metainformation) about the space
 * member. This metainformation helps in organising the
 * space, and in managing the space members.
 */
public interface Metadata
{	
    /**
	 * Gets the name of the Element.
	 * @return The non-localized name.
	 */
	String getName();
	
	/**
	 * Get description.
	 * @return The non-localized description.
	 */
	String getDescription();
	
    /**
     * Get subject.
	 * @return The non-localized subject.
	 */
	String getSubject();
	
	/**
	 * Get creator. The creator is the person who/system that is 
     * primarily responsible for creating the intellectual 
     * content of the space.
	 * @return The non-localized creator.
	 */
	String getCreator();
	
	/**
	 * Get publisher. A publisher is the person who/system that
     * is primarily responsible for organising the 
     * intellectual content of the space.
	 * @return The non-localized publisher.
	 */
	String getPublisher();
	
    /**
	 * Get date of space modification. The date is the date when the 
     * intellectual content was made available in its 
     * present form.
     * @return The non-localized date.
	 */
	String getDate();
	
    /**
     * Get type. The type of the space is used to support the search
     * over different types of space. The type is typically identical to
     * the mime type of the referenced document. However, the field may
     * also contain application specific type.
     * @return The non-localized type.
     */
    String getType();
	
    /**
	 * Get language. The language used in the 
     * intellectual content of the member.
     * @return The non-localized language.
	 */
	String getLanguage();
    
    /**
     * Get format of member target. The format is essentially a free text 
     * field for a non-formal description giving additional 
     * information about the encoding of the resource,e.g.,
     * file size, image resolution, etc.
     * @return The non-localized format.
     */
    String getFormat();
	
	/**
	 * Get location of member target. Required for resolving the target.
	 * @return The non-localized location.
	 */
	String getLocation();
	
    //Others
    
	/**
     * Tests whether this Metadata matches the supplied Metadata.
     * @param template The supplied Metadata. Note: This Metadata serves as
     *                 a template of the required Metadata fields.
     * @return True, if this Metadata instance matches the template Metadata,
     *         false otherwise.
     */
    boolean match(Metadata template);
}
