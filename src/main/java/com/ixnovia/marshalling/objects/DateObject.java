/*
 * Marshallable wrapper that exposes a java.util.Date value.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

import java.util.Date;

public interface DateObject extends Marshalled {

    public Date getDate();
    
}
