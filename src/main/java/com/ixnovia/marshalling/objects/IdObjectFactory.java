/*
 * Creates IdObject values either from any object or from an integer id.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;

public interface IdObjectFactory extends ObjectFactory {
	
	public IdObject newIdObject(Object anyObject);
	
	public IdObject newIdObject(int id);

}
