package com.ixnovia.marshalling.objects;

/**
 * Declares conversion to a requested type and insertion into an array position as a target type.
 */
public interface Castable {	
	
	public Object cast(Object type) throws ClassCastException;
	
    public void insertToArray(Object o, int pos, Class targetType) throws ClassCastException;
	
}
