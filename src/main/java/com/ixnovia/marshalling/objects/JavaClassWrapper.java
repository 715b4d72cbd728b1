/*
 * Castable name register around a Java instance, which exposes that instance and its implementing
 * class.
 */
package com.ixnovia.marshalling.objects;

public interface JavaClassWrapper extends NameRegister,Castable {
	
	public Class getImplementingClass();
	
	public Object getJavaInstance();
	
}
