/*
 * TableMetadata extends DefaultMetadata with a key-to-object map that is copied at construction
 * and read through getObject. No method replaces or changes the copy afterwards. As with
 * PropertyMetadata, the map does not take part in the inherited equality, hashing, matching or
 * marshalling.
 */
package com.ixnovia.metadata;

import com.ixnovia.marshalling.objects.StringObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple, default implementation of Metadata with additional
 * information.
 */
public class TableMetadata
          extends DefaultMetadata
{
    //The table
    private Map table;
    
    /**
     * Apart from the map, the arguments go to the superclass unchanged.
     */
    public TableMetadata(String name,
	                       String description,
	                       String subject,
	                       String creator,
	                       String publisher,
	                       String date,
	                       String type,
	                       String language,
	                       String format,
	                       String location,
	                       Map table)
    {
        super(name, description, subject, creator, publisher, date, type, language, format, location);
        // The entries are copied into a new HashMap, so later changes to the caller's map are not
        // seen here. The copy is shallow, so the value objects themselves are shared. A null table
        // makes putAll throw NullPointerException.
        this.table = new HashMap();
        this.table.putAll(table);
    }
    
    /**
     * The ten StringObjects are converted with toString by the superclass, so none may be null,
     * and the map is copied as in the String constructor.
     */
    public TableMetadata(StringObject name,
                         StringObject description,
                         StringObject subject,
                         StringObject creator,
                         StringObject publisher,
                         StringObject date,
                         StringObject type,
                         StringObject language,
                         StringObject format,
                         StringObject location,
                         Map table)
    {
        super(name, description, subject, creator, publisher, date, type, language, format, location);
        this.table = new HashMap();
        this.table.putAll(table);
    }
    
    /**
     * Get the object from the table
     * @param key
     */
    public Object getObject(Object key)
    {
        // The lookup returns null both for an absent key and for a key mapped to null.
        return this.table.get(key);
    }
}
