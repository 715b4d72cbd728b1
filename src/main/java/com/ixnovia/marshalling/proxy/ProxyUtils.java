package com.ixnovia.marshalling.proxy;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Utility methods for working with dynamic proxies */

public class ProxyUtils {
	
    /**
     * Determines all interfaces implemented by a class or its superclasses.
     *
     * @param cls the class
     * @return all interfaces
     */
    public static Class[] getAllInterfaces(final Class cls) {
        // LinkedHashSet drops interfaces repeated along the hierarchy and keeps the order from
        // subclass to superclass.
        Set classes = new LinkedHashSet();

        // Only directly declared interfaces of each class are collected; superinterfaces of those
        // interfaces are not added.
        for (Class clazz = cls ; clazz != null ; clazz = clazz.getSuperclass()) {
            classes.addAll(Arrays.asList(clazz.getInterfaces()));
        }

        return (Class[]) classes.toArray(new Class[classes.size()]);
    }

    /**
     * Determines all interfaces implemented by this object's class or its superclasses.
     *
     * @param target the object
     * @return all interfaces
     */
    public static Class[] getAllInterfaces(final Object target) {
        // A null target throws NullPointerException.
        return getAllInterfaces(target.getClass());
    }

    /**
     * Determines all interfaces implemented by a class or its superclasses.
     *
     * @param cls the class
     * @return all interfaces
     */
    public static Set getAllInterfacesToSet(final Class cls) {
        Set classes = new LinkedHashSet();

        for (Class clazz = cls ; clazz != null ; clazz = clazz.getSuperclass()) {
            classes.addAll(Arrays.asList(clazz.getInterfaces()));
        }

        return classes;
    }

    /**
     * Determines all interfaces implemented by this object's class or its superclasses.
     *
     * @param target the object
     * @return all interfaces
     */
    public static Set getAllInterfacesToSet(final Object target) {
        return getAllInterfacesToSet(target.getClass());
    }    

    /** Determines whether an object is assignable to a given class. This is true if the object's class is assignable
     * to the given class, or, for a dynamic proxy object, if it implements all interfaces of the given class. */
    public static boolean isAssignableFrom(Class type, Object object) {        
        // A proxy class implements only the interfaces it was built with, so it counts as
        // assignable when it implements the type itself if that is an interface, and every
        // interface the type declares; a class type with no interfaces matches any proxy.
        // A null object throws NullPointerException.
        if (Proxy.isProxyClass(object.getClass())) {
            if (type.isInterface() && !type.isInstance(object))
                return false;
            Set interfaces = getAllInterfacesToSet(type);
            for (Iterator i = interfaces.iterator(); i.hasNext(); ) {
                Class interfaze = (Class) i.next();
                if (!interfaze.isInstance(object))
                    return false;
            }
            return true;
        } else
            return type.isAssignableFrom(object.getClass());
    }    
}
