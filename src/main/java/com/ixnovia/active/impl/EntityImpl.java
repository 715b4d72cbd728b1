/*
 * Holds an entity's id, name and description and exposes them as annotations under the namespaces
 * ID, Name and Description. getAnnotation wraps the current field value through MarshallingUtils.
 * setAnnotation writes the value's string form back into the matching field before handing the
 * value on to the inherited annotation store. Equality and hashing use only the id, so two
 * entities with the same id compare equal even if their names differ.
 */
package com.ixnovia.active.impl;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.metadata.AnnotatedListener;
import com.ixnovia.model.Entity;

public class EntityImpl extends AnnotatedImpl implements Entity {

    public static final String ID_ANNOTATION_NAMESPACE = "ID";
    public static final String NAME_ANNOTATION_NAMESPACE = "Name";
    public static final String DESCRIPTION_ANNOTATION_NAMESPACE = "Description";

    private String id;
    private String name;
    private String descr;

    public EntityImpl() {
    }

    public EntityImpl(AnnotatedListener listener,
                      String id, String name, String descr) {
        this.id = id;
        this.name = name;
        this.descr = descr;
        // The listener is optional; null means no listener is registered.
        if (listener != null) {
            addAnnotatedListener(listener);
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return descr;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns default annotation of enity. Always returns null.
     */
    public Object getAnnotation() {
        return null;
    }

    /**
     * Unsupported operation, throws UnsupportedOperationException.
     */
    public void setAnnotation(Object annotation) {
        throw new UnsupportedOperationException("default annotation cannot be set");
    }

    public Object getAnnotation(String namespace) {
        if (ID_ANNOTATION_NAMESPACE.equals(namespace)) {
            return MarshallingUtils.newStringObject(id);
        } else if (NAME_ANNOTATION_NAMESPACE.equals(namespace)) {
            return MarshallingUtils.newStringObject(name);
        } else if (DESCRIPTION_ANNOTATION_NAMESPACE.equals(namespace)) {
            return MarshallingUtils.newStringObject(descr);
        }
        return null;
    }


    public void setAnnotation(String namespace, Object annotation) {
        if (ID_ANNOTATION_NAMESPACE.equals(namespace)) {
            // The annotation must be non-null for the three fixed namespaces, since its toString
            // is called; for example, setting ID to the Integer 42 stores the string "42".
            this.id = annotation.toString();
        } else if (NAME_ANNOTATION_NAMESPACE.equals(namespace)) {
            this.name = annotation.toString();
        } else if (DESCRIPTION_ANNOTATION_NAMESPACE.equals(namespace)) {
            this.descr = annotation.toString();
        }
        // Runs for every namespace, including the three fixed ones, after any field update.
        super.setAnnotation(namespace, annotation);
    }

    public Object getAnnotatedObject() {
        return this;
    }

    public String[] getNamespaces() {
        return new String[]{ID_ANNOTATION_NAMESPACE, NAME_ANNOTATION_NAMESPACE, DESCRIPTION_ANNOTATION_NAMESPACE};
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object obj) {
        if (! (obj instanceof Entity)) {
            return false;
        }
        // Compares against any Entity, not only EntityImpl; the id must be non-null or this throws
        // NullPointerException.
        return getId().equals(((Entity) obj).getId());
    }

    public int hashCode() {
        return getId().hashCode();
    }


}
