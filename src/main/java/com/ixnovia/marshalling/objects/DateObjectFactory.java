/*
 * Declares one factory method that wraps a Date in a DateObject.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;

import java.util.Date;

public interface DateObjectFactory extends ObjectFactory {
    
    public DateObject newDateObject(Date date);
    
}
