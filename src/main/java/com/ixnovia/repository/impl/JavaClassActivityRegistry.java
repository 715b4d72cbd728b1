/*
 * Keeps a registry of activities, stored by its superclass at the .security XML path, where each
 * entry's id is a Java class name. Registering is itself an activity: getInputTemplate produces a
 * marshalled DataObject with one empty string parameter, and execute reads that parameter back by
 * the same metadata name and registers the class name. getItem turns a stored entry into a new
 * instance of that class on each call, built with the target Active.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.metadata.DefaultMetadata;
import com.ixnovia.metadata.Metadata;
import com.ixnovia.model.Entity;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.util.xmlbuilders.DirectorException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Allows registering activities implemented in java
 */
public class JavaClassActivityRegistry extends FormalActivityRegistry {

    public static final String ACTIVITY_REGISTRIES_XML_PATH = "/.security/JavaClassActivities.xml";

    public static final String ID = "com.ixnovia.repository.impl.JavaClassActivityRegistry";

    /**
     * Its name is the key that links getInputTemplate, which labels the empty parameter with it,
     * and execute, which finds the filled-in value by it.
     */
    public static final Metadata JAVA_CLASS_PARAMETER_METADATA = new DefaultMetadata("Java class", "Enter the name of the activity class.", "", "ZS", "Ixnovia", "", "", "en_US", "", "activityId");

    public JavaClassActivityRegistry(PrivilegedModeSwitcher pms, RepositoryAdministrator admin) throws IOException, DirectorException {
        super(pms, admin, ACTIVITY_REGISTRIES_XML_PATH);
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
        try {
            // Input that is not a DataObject, and any failure below, ends in the catch block and
            // is answered through handleException instead of propagating.
            Object um = UnmarshallFactory.newInstance().unmarshall(input);
            if (!(um instanceof DataObject))
                throw new ExecutableActivityException("Invalid input. " + DataObject.class.getName() + " instance expected.");

            DataObject params = (DataObject) um;
            // A missing parameter gives null here and a non-string one fails the cast; either way
            // the resulting exception reaches handleException.
            StringObject aid = (StringObject) params.findObject(JAVA_CLASS_PARAMETER_METADATA.getName());

            // The same class name is passed as all three arguments of register, for example
            // com.example.MyActivity for each.
            register(aid.toString(), aid.toString(), aid.toString());

            // Success is reported as a marshalled TRUE boolean annotated with OK.
            return MarshallingUtils.createMarshallStream(AnnotatedObjectFactory.annotate(BooleanObjectImpl.TRUE, "OK"));
        } catch (Exception e) {
            try {
                return handleException(e);
            } catch (MarshallingException e1) {
                // Only a MarshallingException thrown by handleException itself is wrapped, and the
                // wrapper holds the original exception, not the marshalling one.
                throw new ExecutableActivityException(e);
            }
        }
    }

    public Entity getItem(String activityId, Active active) throws NoSuchActivityException {
        Activity act = (Activity) super.getItem(activityId, active);
        // the registered id is the class name of the activity, instantiated with the target as argument
        try {
            // Loading without initialization delays static initializers until the constructor
            // runs, and the registry's own class loader must be able to see the class.
            Class activityClass = Class.forName(act.getId(), false, JavaClassActivityRegistry.class.getClassLoader());
            if (!Activity.class.isAssignableFrom(activityClass))
                throw new IllegalStateException("The class " + act.getId() + " does not implement " + Activity.class.getName());
            // Requires a public constructor taking exactly one Active, since getConstructor
            // ignores non-public ones.
            Constructor constr = activityClass.getConstructor(new Class[]{Active.class});
            // Each call builds a new instance bound to the given target, so an instance is never
            // shared between lookups.
            Object activity = constr.newInstance(new Object[]{active});
            return (Activity) activity;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
        // One empty string, annotated with the parameter metadata, is the field the user fills in.
        Object aid = AnnotatedObjectFactory.annotate(MarshallingUtils.newStringObject(""), JAVA_CLASS_PARAMETER_METADATA);
        DataObject params = MarshallingUtils.newDataObject(new Object[]{aid});
        return MarshallingUtils.createMarshallStream(params);
    }

    public String getName() {
        return "Java activities";
    }

    public String getDescription() {
        return "Allows registering an activity implemented in Java";
    }

    public String getId() {
        return ID;
    }
}
