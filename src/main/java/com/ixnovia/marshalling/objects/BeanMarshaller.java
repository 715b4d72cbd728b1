/*
 * Marshallable, serializable wrapper that exposes the bean object it holds.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

import java.io.Serializable;

public interface BeanMarshaller extends Marshalled,Serializable {
    
    public Object getBean();
    
}
