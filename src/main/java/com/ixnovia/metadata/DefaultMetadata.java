/*
 * DefaultMetadata holds ten optional string fields that describe a space member and compares,
 * hashes, prints and marshals them in a single fixed order: name, description, subject, creator,
 * publisher, date, type, language, format, location. marshallContent writes one child element per
 * field in that order, using NullObjectImpl.NULL for a null field. The nested Factory rebuilds an
 * instance from a ten-element argument array read by position in the same order and maps NULL back
 * to null. match treats the template's null fields as wildcards, while equals needs all ten fields
 * to agree, with null equal only to null.
 */
package com.ixnovia.metadata;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.NullObjectImpl;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;

import java.io.Serializable;

/**
 * A simple, default implementation of Metadata.
 */
public class DefaultMetadata 
          extends AbstractMarshalledObject 
          implements Metadata, Marshalled, Serializable
{	
	/**
	 * Every field may be null, and a null field means absent. match skips it when it is in the
	 * template, equals and hashCode accept it, toString prints it as "null", and marshallContent
	 * writes it as NullObjectImpl.NULL so that it still takes its place.
	 */
	private String name;
	private String description;
	private String subject;
	private String creator;
	private String publisher;
	private String date;
	private String type;
	private String language;
	private String format;
	private String location;
	
	/**
	 * Constructor.
	 * @param name
	 * @param description
	 * @param subject
	 * @param creator
	 * @param publisher
	 * @param date
	 * @param type
	 * @param language
	 * @param format
	 * @param location
	 */
	public DefaultMetadata(String name,
	                       String description,
	                       String subject,
	                       String creator,
	                       String publisher,
	                       String date,
	                       String type,
	                       String language,
	                       String format,
	                       String location)
	{
		// References are stored exactly as given, with no null checks and no validation of date or
		// language strings.
		this.name = name;
		this.description = description;
		this.subject = subject;
		this.creator = creator;
		this.publisher = publisher;
		this.date = date;
		this.type = type;
		this.language = language;
		this.format = format;
		this.location = location;
	}
	
	/**
	 * Constructor for marshalling.
	 * @param name
	 * @param description
	 * @param subject
	 * @param creator
	 * @param publisher
	 * @param date
	 * @param type
	 * @param language
	 * @param format
	 * @param location
	 */
	public DefaultMetadata(StringObject name,
	                       StringObject description,
	                       StringObject subject,
	                       StringObject creator,
	                       StringObject publisher,
	                       StringObject date,
	                       StringObject type,
	                       StringObject language,
	                       StringObject format,
	                       StringObject location)
	{
		// Each StringObject is turned into its string with toString, so a null argument throws
		// NullPointerException here. A null field cannot come through this constructor; only the
		// String constructor, the setters or the Factory can leave one null.
		this(name.toString(),
			 description.toString(),
			 subject.toString(),
			 creator.toString(),
			 publisher.toString(),
			 date.toString(),
			 type.toString(),
			 language.toString(),
			 format.toString(),
		     location.toString());
	}
	
	/**
	 * Empty constructor.
	 */
	public DefaultMetadata()
	{
	}
	
	/**
	 * Get the space element name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Get the description.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Get the subject.
	 */
	public String getSubject()
	{
		return subject;
	}
	
	/**
	 * Get the creator.
	 */
	public String getCreator()
	{
		return creator;
	}
	
	/**
	 * Get the publisher.
	 */
	public String getPublisher()
	{
		return publisher;
	}
	
	/**
	 * Get the date.
	 */
	public String getDate()
	{
		return date;
	}
	
	/**
	 * Get the type.
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Get the language.
	 */
	public String getLanguage()
	{
		return language;
	}
	
	/**
	 * Get the format.
	 */
	public String getFormat()
	{
		return format;
	}
	
	/**
	 * Get the location.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Set the name.
	 */
	public void setName(String name)
	{
		// The setters change fields that hashCode and equals read, so changing an instance while
		// it is a key in a hash-based collection changes its hash code under that collection.
		this.name  = name;
	}
	
	/**
	 * Set the description.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Set the subject.
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	/**
	 * Set the creator.
	 */
	public void setCreator(String creator)
	{
		this.creator = creator;
	}
	
	/**
	 * Set the publisher.
	 */
	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}
	
	/**
	 * Set the date.
	 */
	public void setDate(String date)
	{
		this.date = date;
	}
	
	/**
	 * Set the type.
	 */
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Set the language.
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	/**
	 * Set the format.
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	/**
	 * Set the location.
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
     * Tests whether this Metadata matches the supplied Metadata.
     * @param template The supplied Metadata. Note: This Metadata serves as
     *                 a template of the required Metadata fields.
     * @return True, if this Metadata instance matches the template Metadata,
     *         false otherwise.
     */
	public boolean match(Metadata template)
	{
		// Each template field that is non-null must equal this object's field, and a null template
		// field is skipped. For example, a template with only type "text/xml" set matches any
		// metadata whose type is "text/xml". If this object's field is null where the template's
		// is not, equals(null) returns false and the match fails. A template with every field null
		// matches everything.
		if(template.getName() != null && !template.getName().equals(getName()))
			return false;
		else if(template.getDescription() != null && !template.getDescription().equals(getDescription()))
		    return false;
		else if(template.getSubject() != null && !template.getSubject().equals(getSubject()))
            return false;
		else if(template.getCreator() != null && !template.getCreator().equals(getCreator()))
		    return false;
		else if(template.getPublisher() != null && !template.getPublisher().equals(getPublisher()))
            return false;
		else if(template.getDate() != null && !template.getDate().equals(getDate()))
            return false;
		else if(template.getType() != null && !template.getType().equals(getType()))
            return false;
		else if(template.getLanguage() != null && !template.getLanguage().equals(getLanguage()))
            return false;
		else if(template.getFormat() != null && !template.getFormat().equals(getFormat()))
            return false;
		else if(template.getLocation() != null && !template.getLocation().equals(getLocation()))
            return false;
		else
			return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
	    // The ten values are joined with commas in field order, and null fields appear as the text
	    // "null". With only name "x" set, the result is
	    // "x,null,null,null,null,null,null,null,null,null".
	    StringBuffer sb = new StringBuffer();
	    sb.append(getName());
	    sb.append(",");
	    sb.append(getDescription());
	    sb.append(",");
	    sb.append(getSubject());
	    sb.append(",");
	    sb.append(getCreator());
	    sb.append(",");
	    sb.append(getPublisher());
	    sb.append(",");
	    sb.append(getDate());
	    sb.append(",");
	    sb.append(getType());
	    sb.append(",");
	    sb.append(getLanguage());
	    sb.append(",");
	    sb.append(getFormat());
	    sb.append(",");
	    sb.append(getLocation());
	    
	    return sb.toString();
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() 
	{
		//bias is 17, prime is 37
	    int hash = 17;
	    // Each step multiplies the running value by 37 and adds the field's hash, or 0 for null,
	    // in int arithmetic that wraps on overflow. With name null, the first step gives 17*37+0 =
	    // 629. The fields are read directly, and equals compares the getters' values, so two equal
	    // DefaultMetadata instances produce the same hash.
	    hash = hash * 37 + ((name==null)?0:name.hashCode());
	    hash = hash * 37 + ((description==null)?0:description.hashCode());
	    hash = hash * 37 + ((subject==null)?0:subject.hashCode());
	    hash = hash * 37 + ((creator==null)?0:creator.hashCode());
	    hash = hash * 37 + ((publisher==null)?0:publisher.hashCode());
	    hash = hash * 37 + ((date==null)?0:date.hashCode());
	    hash = hash * 37 + ((type==null)?0:type.hashCode());
	    hash = hash * 37 + ((language==null)?0:language.hashCode());
	    hash = hash * 37 + ((format==null)?0:format.hashCode());
	    hash = hash * 37 + ((location==null)?0:location.hashCode());
	    return hash;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) 
	{
		// Any Metadata implementation is accepted, and its fields are compared through its
		// getters. A null obj fails instanceof and reaches the final false branch.
		if(obj instanceof Metadata)
		{
			// A field counts as different only when the two references differ and the other value
			// is null or not equals this value. When both are null, the references match and the
			// field passes. When the other is "a" and this is null, "a".equals(null) is false, so
			// the method returns false.
			Metadata md = (Metadata)obj;
			
			//if == fails then use equals on the actual elements;
			//identical references (including both null) pass
			//without calling equals
			if((md.getName() != this.getName()) && 
					(md.getName() == null || !md.getName().equals(this.getName())))
	        {
				return false;
	        }
			else if((md.getDescription() != this.getDescription()) && 
	        		(md.getDescription() == null || !md.getDescription().equals(this.getDescription())))
	        {
	            return false;
	        }
			else if((md.getSubject() != this.getSubject()) && 
	        		(md.getSubject() == null || !md.getSubject().equals(this.getSubject())))
	        {
	            return false;
	        }
			else if((md.getCreator() != this.getCreator()) && 
	        		(md.getCreator() == null || !md.getCreator().equals(this.getCreator())))
	        {
	            return false;
	        }
			else if((md.getPublisher() != this.getPublisher()) && 
	        		(md.getPublisher() == null || !md.getPublisher().equals(this.getPublisher())))
	        {
	            return false;
	        }
			else if((md.getDate() != this.getDate()) && 
	        		(md.getDate() == null || !md.getDate().equals(this.getDate())))
	        {
	            return false;
	        }
			else if((md.getType() != this.getType()) && 
	        		(md.getType() == null || !md.getType().equals(this.getType())))
	        {
	            return false;
	        }
			else if((md.getLanguage() != this.getLanguage()) && 
	        		(md.getLanguage() == null || !md.getLanguage().equals(this.getLanguage())))
	        {
	            return false;
	        }
			else if((md.getFormat() != this.getFormat()) && 
	        		(md.getFormat() == null || !md.getFormat().equals(this.getFormat())))
	        {
	            return false;
	        }
			else if((md.getLocation() != this.getLocation()) && 
	        		(md.getLocation() == null || !md.getLocation().equals(this.getLocation())))
	        {
	            return false;
	        }
			else
			{
	            return true;
			}
		}
		else 
	    {
	        return false;    
	    }
	}
	
	/**
	 * Marshall the content of the object.
	 * @param parent The parent element of the object.
	 * @param table A table of previously marshalled instances of this
	 *              record and other objects, if those are represented
	 *              separately.
	 */
	protected void marshallContent(org.w3c.dom.Element parent,
	                               com.ixnovia.marshalling.InstanceTable table)
	throws com.ixnovia.marshalling.MarshallingException
	{
		// The factory registered for StringObject builds a wrapper for each non-null field below.
		ObjectFactory fact = 
			ObjectFactoryMap.getInstance().newFactory(StringObject.class.getName());
		
		Marshalled prop;
		
		// A non-null value is wrapped in a StringObject built from a one-element argument array. A
		// null value becomes the shared NullObjectImpl.NULL, so every field still adds exactly one
		// child and later fields keep their positions.
		prop = this.name != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.name})
	    : NullObjectImpl.NULL;
		// Each child is marshalled into the parent's own document with the shared instance table
		// and appended in field order. Factory.newObject depends on this order, so adding or
		// reordering fields here needs the same change there.
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.description != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.description})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.subject != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.subject})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.creator != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.creator})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.publisher != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.publisher})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.date != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.date})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.type != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.type})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.language != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.language})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.format != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.format})
	    : NullObjectImpl.NULL;
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
		prop = this.location != null
	    ? (Marshalled)fact.newObject(StringObject.class.getName(),
	    new Object[]{this.location})
	    : NullObjectImpl.NULL;
		// The location is the tenth and last child, which matches args[9] in the Factory.
		parent.appendChild(prop.marshall(parent.getOwnerDocument(), table));
		
	}
	
	/**
	 * Get the object factory class.
	 */
	public Class getObjectFactoryClass()
	{
		// The instance method and the static getFactoryClass both return the nested Factory.
		return DefaultMetadata.Factory.class;
	}
	
	/**
	 * Get the factory class.
	 */
	public static Class getFactoryClass()
	{
		return DefaultMetadata.Factory.class;
	}
	
	/**
	 * Factory for the default implementation of Metadata.
	 */
	public static class Factory
	           extends AbstractMarshalledObject.Factory
	{
		/**
		 * Create a new default implementation of Metadata based on
		 * the marshalled form.
		 */
		public Object newObject(String className,
	                            Object[] args)
	    throws com.ixnovia.marshalling.MarshallingException
		{
			// Any exception in the body, including the length check's own MarshallingException and
			// a NullPointerException from a null args array, is wrapped in a new
			// MarshallingException by the catch below.
			try
			{
				// Exactly ten arguments are required, one per field in marshalling order, and
				// className is not consulted.
				if(args.length != 10)
			    {
			        throw new com.ixnovia.marshalling.MarshallingException("Bad marshalled form.");
			    }
			    
				// NULL is detected by reference identity. Any other argument becomes a string
				// through its toString, so a StringObject argument gives back its text.
				String name = 
				    	(NullObjectImpl.NULL != args[0])
			            ?args[0].toString()
			            :null;
			    
				String description = 
				    	(NullObjectImpl.NULL != args[1])
			            ?args[1].toString()
			            :null;
			    
				String subject = 
			        (NullObjectImpl.NULL != args[2])
			        ?args[2].toString()
			        :null;
			    
				String creator = 
				        (NullObjectImpl.NULL != args[3])
				        ?args[3].toString()
	                    :null;
			     
				String publisher = 
				        (NullObjectImpl.NULL != args[4])
					    ?args[4].toString()
			            :null;
				
				String date = 
				        (NullObjectImpl.NULL != args[5])
					    ?args[5].toString()
			            :null;
				
				String type = 
				        (NullObjectImpl.NULL != args[6])
					    ?args[6].toString()
			            :null;
				
				String language = 
				        (NullObjectImpl.NULL != args[7])
					    ?args[7].toString()
			            :null;
				
				String format = 
				        (NullObjectImpl.NULL != args[8])
					    ?args[8].toString()
			            :null;
				
				String location = 
				        (NullObjectImpl.NULL != args[9])
					    ?args[9].toString()
			            :null;
				
				// The String constructor is used, so null fields decoded from NULL stay null here.
				// The StringObject constructor would throw on them.
				return new DefaultMetadata(
			           name,
				       description,
			           subject,
			           creator,
			           publisher,
			           date,
			           type,
			           language,
			           format,
			           location);
			}
			catch(Exception e)
			{
			    // The original exception is kept as the cause.
			    throw new MarshallingException(e);
			}
		}
		
		/**
		 * Gets the name of the default implementation class.
		 */
		public String getDefaultClass()
	    {
	        // This is the class name that the factory reports as its default product.
	        return DefaultMetadata.class.getName();
	    }
		
		/**
		 * Editors are not supported for this object.
		 */
		public ObjectEditor newDefaultEditor(String className,
	                                         Object object,
	                                         Modifier modifier)
		throws com.ixnovia.metadata.objecteditor.ObjectEditorException
		{
			// This factory never creates an editor, whatever arguments it is given.
			throw new UnsupportedOperationException("unsupported");
		}
	}
}
