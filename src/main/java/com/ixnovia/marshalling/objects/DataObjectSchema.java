/*
 * Declares a check that accepts or rejects an array of data values.
 */
package com.ixnovia.marshalling.objects;

public interface DataObjectSchema {
	
	public boolean validate(Object[] data);
	
}
