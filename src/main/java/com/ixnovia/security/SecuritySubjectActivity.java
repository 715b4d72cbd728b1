/*
 * Defines a fixed set of security-subject activities as two singletons, GET_ACTIVITIES and
 * ADMINISTRATE. Each registers itself at class load in a static map, keyed by an id made of PREFIX
 * plus its name. Marshalling writes only that id string, and the nested Factory turns the id back
 * into the registered instance; Java deserialization reaches the same instance through
 * readResolve. getSecuritySubjectActivities hands out a new ordered map holding both.
 */
package com.ixnovia.security;

import com.ixnovia.active.Activity;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.util.Log;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SecuritySubjectActivity extends AbstractMarshalledObject implements Activity, Serializable {
    /**
     * Prepended to each name to form the id, so "administrate" becomes
     * "com.ixnovia.security.activity.administrate".
     */
    private static String PREFIX = "com.ixnovia.security.activity.";

    private String name, id;
    
    // keeps the registered singleton instances unique after deserialization
    protected Object readResolve() throws ObjectStreamException {
        return allActivities.get(this.getId());
    }
    
    /**
     * Only the id is written; name and every other field are recovered from the registry when the
     * object is read back.
     */
    protected void marshallContent(Element parent, InstanceTable table) throws MarshallingException {
        parent.appendChild(new StringObjectImpl(this.id).marshall(parent.getOwnerDocument(), table));
    }
    
	public Class getObjectFactoryClass() {
		return Factory.class;
	}
	
	/**
	 * Resolves marshalled ids to the registered singletons and never builds a new instance.
	 */
	public static class Factory extends AbstractObjectFactory implements ObjectFactory {
        
		public Object newObject(String className, Object[] args) throws MarshallingException {
            // args[0] is the marshalled id; an id that is not registered yields null.
            return allActivities.get(args[0].toString());
        }

		public Object newObject(Object[] args) throws MarshallingException {
            throw new UnsupportedOperationException("There is no default class in this object factory.");
        }

        public String getDefaultClass() {
            throw new UnsupportedOperationException("There is no default class in this object factory.");
        }

		public ObjectEditor newDefaultEditor(String className, Object object,
				Modifier modifier) throws ObjectEditorException {
			throw new UnsupportedOperationException("unsupported");
		}
	}

    /**
     * Builds a new LinkedHashMap on each call, so callers can change it freely and iteration order
     * is GET_ACTIVITIES, then ADMINISTRATE.
     */
    public static Map getSecuritySubjectActivities() {
        final Map map = new LinkedHashMap();
        map.put(GET_ACTIVITIES.getId(), GET_ACTIVITIES);
        map.put(ADMINISTRATE.getId(), ADMINISTRATE);
        return map;
    }
    
    /**
     * The constructor registers the instance as a side effect, so creating one is enough to make
     * it reachable by id.
     */
    private SecuritySubjectActivity(String name) {
        this.name = name;
        this.id = PREFIX+name;
        allActivities.put(this.id, this);
    }
    
    public String getId() {
        return this.id;
    }
    
    public String toString() {
        return name;
    }
    
    public String getName() {
        return name;
    }

    public String getDescription() {
        return this.toString();
    }
    
    /**
     * Equal to any Activity whose id matches, whatever its class.
     */
    public boolean equals(Object o) {
    	if (o instanceof Activity && ((Activity)o).getId().equals(this.getId())) {
    		return true;
    	}
    	return false;
    }
    
    protected Object clone() {
        try {
            return super.clone();
        }catch(CloneNotSupportedException e) {
            // super.clone() is expected to succeed here, so this branch is treated as unreachable
            // and null is returned only if it is reached with assertions disabled.
            assert(false);
        }
        return null;
    }

    /**
     * Logs the exception, then returns it marshalled as a throwable object rather than rethrowing
     * it.
     */
    protected InputStream handleException(Exception e) throws MarshallingException {
    	Log.err(e);
        return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
    }
    /**
     * Must stay above the two constants: static initializers run in textual order, and the
     * constructors call allActivities.put, which needs this map to exist already.
     */
    private static final Map allActivities = new HashMap();
    
    public static final SecuritySubjectActivity GET_ACTIVITIES = new SecuritySubjectActivity("getRegisteredActivities");
    public static final SecuritySubjectActivity ADMINISTRATE = new SecuritySubjectActivity("administrate");
}
