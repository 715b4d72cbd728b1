/*
 * A Serializable entity that adds no state of its own; the three-argument constructor passes a
 * null listener, so no listener is registered.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Activity;
import com.ixnovia.metadata.AnnotatedListener;

import java.io.Serializable;

public class ActivityImpl extends EntityImpl implements Activity, Serializable {

    public ActivityImpl(String id, String name, String description) {
        super(null, id, name, description);
    }
    
    public ActivityImpl(AnnotatedListener listener, String id, String name, String description) {
        super(listener, id, name, description);
    }
}
