/*
 * Marshallable, castable primitive value that exposes its content as a Boolean.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface BooleanObject extends PrimitiveType,Marshalled,Castable {

    public Boolean getBoolean();
    
}
