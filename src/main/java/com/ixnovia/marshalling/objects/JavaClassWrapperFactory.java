/*
 * Declares wrapping any Java instance and returns the concrete JavaClassWrapperImpl type rather
 * than the JavaClassWrapper interface.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.impl.JavaClassWrapperImpl;

public interface JavaClassWrapperFactory extends ObjectFactory {
	
	public JavaClassWrapperImpl newJavaClassWrapper(Object instance);
	
}
