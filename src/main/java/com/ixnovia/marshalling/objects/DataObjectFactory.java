/*
 * Creates DataObject instances empty, from one object or an array, from a marshalled string, by
 * copying another DataObject, or from an input stream, and accepts a DataObjectSchema through
 * setDataObjectSchema.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface DataObjectFactory extends ObjectFactory {
	
	public DataObjectSchema setDataObjectSchema(DataObjectSchema schema);
	
	public DataObject newDataObject();

	public DataObject newDataObject(Object obj);
	
	public DataObject newDataObject(Object[] objs);
	
	public DataObject newDataObject(String dataObjectMarshalledString);
	
	public DataObject newDataObject(DataObject dataObject);
	
	public DataObject newDataObject(InputStream istream) throws MarshallingException;
	
}
