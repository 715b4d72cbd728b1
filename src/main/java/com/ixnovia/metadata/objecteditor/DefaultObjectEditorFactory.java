/*
 * Builds an object editor for an annotated object, and for the two-argument form also its
 * modifier. When the annotation is an ObjectEditorMetadata, class names come from system
 * properties keyed by the metadata location, falling back to the names stored in the metadata, and
 * the classes are created by reflection. Otherwise a Marshalled object gets the default editor of
 * its own object factory. Any exception raised inside, including the factory's own
 * ObjectEditorException, reaches the caller wrapped in a new ObjectEditorException.
 */
package com.ixnovia.metadata.objecteditor;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.metadata.Annotated;

import java.lang.reflect.Constructor;

public class DefaultObjectEditorFactory extends ObjectEditorFactory {

    public ObjectEditor newEditor(Annotated object, Modifier modifier) throws ObjectEditorException {
        try {
            Object annot = object.getAnnotation();
            if (annot instanceof ObjectEditorMetadata) {
                ObjectEditorMetadata oem = (ObjectEditorMetadata) annot;
                // instantiate the object editor
                String location = oem.getLocation();
                // A system property overrides the metadata. For location "abc" the key is
                // "abc.editor.className", and an unset key falls back to the metadata's editor
                // class name.
                String clazzName = System.getProperty(location + ".editor.className", 
                        oem.getObjectEditorClassName());
                Class clazz = Class.forName(clazzName);
                // The editor class needs a public constructor taking (Object, Modifier); a missing
                // one ends up as a wrapped exception.
                java.lang.reflect.Constructor constructor = clazz.getConstructor(new Class[] { Object.class, Modifier.class });
                return (ObjectEditor) constructor.newInstance(new Object[] {object, modifier});
            } else {
                if (object instanceof Marshalled) {
                    // The object factory class is created through its public no-argument
                    // constructor.
                    Class ofc = ((Marshalled) object).getObjectFactoryClass();
                    ObjectFactory of = (ObjectFactory) ofc.newInstance();
                    return of.newDefaultEditor(object, modifier);
                } else {
                    throw new ObjectEditorException("Cannot create object editor");
                }
            }
        } catch (Exception e) {
            throw new ObjectEditorException(e);
        }
    }

    public ObjectEditor newEditor(Annotated root, Annotated subObject) throws ObjectEditorException {
        try {
            Object annot = subObject.getAnnotation();
            Modifier modifier;
            if (annot instanceof ObjectEditorMetadata) {
                ObjectEditorMetadata oem = (ObjectEditorMetadata) annot;
                // instantiate the object editor
                String location = oem.getLocation();
                
                
                // Same lookup as for the editor, with the key suffix ".modifier.className"; the
                // modifier class needs a public (Object, Object) constructor taking the root and
                // the sub-object.
                String modClassName = System.getProperty(location+".modifier.className", oem.getModifierClassName());
                
                // A null here means neither the property nor the metadata names a modifier.
                if (modClassName == null) {
                    throw new ObjectEditorException("Cannot create a new object editor." + 
                        " Default modifier is not supported.");
                }
                
                Class clazz = Class.forName(modClassName);
                Constructor constructor = clazz.getConstructor(new Class[] { Object.class, Object.class });
                modifier = (Modifier) constructor.newInstance(new Object[] { root, subObject });
                
                String clazzName = System.getProperty(location+".editor.className", 
                        oem.getObjectEditorClassName());
                clazz = Class.forName(clazzName);
                constructor = clazz.getConstructor(new Class[] { Object.class, Modifier.class });
                // The editor receives the sub-object, not the root; the modifier carries the root.
                return (ObjectEditor) constructor.newInstance(new Object[] {subObject, modifier});
            } else {
                if (subObject instanceof Marshalled) {
                    // With no editor metadata, a DOM modifier is used; its constructor rejects a
                    // root that is not both Marshalled and Visitable.
                    modifier = new DOMObjectModifier(root, subObject);
                    Class ofc = ((Marshalled) subObject).getObjectFactoryClass();
                    ObjectFactory of = (ObjectFactory) ofc.newInstance();
                    return of.newDefaultEditor(subObject, modifier);
                } else {
                    throw new ObjectEditorException("Cannot create object editor");
                }
            }
        } catch (Exception e) {
            throw new ObjectEditorException(e);
        }

    }

}
