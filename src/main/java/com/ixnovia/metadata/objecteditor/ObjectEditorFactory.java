package com.ixnovia.metadata.objecteditor;

import com.ixnovia.metadata.Annotated;

/**
 * Factory that will be used by JavaUI component to create ObjectEditor object.
 * The static method creates the default factory.
 */
public abstract class ObjectEditorFactory {
    /**
     * Creates new instance-object of the default factory
     *
     * @return ObjectEditorFactory instance
     */
    public static ObjectEditorFactory newInstance() {
        // Always returns a new DefaultObjectEditorFactory; no instance is cached or shared between
        // callers.
        return new DefaultObjectEditorFactory();
    }

    /**
     * Creates new ObjectEditor and ModifierObject based on object editor metadata
     * and modifier metadata
     *
     * @param objectEdtor metadata that defines ObjectEditor class, factory will
     *   instantiate the class and pass to it restOfObjectMetadata
     * @param modifier metadata that defines Modifier class, factory
     *   will create an object of that type and return to the caller
     * @return object editor
     * @throws com.ixnovia.metadata.objecteditor.ObjectEditorException on failure if can not create objects, configure object editor etc.
     */
    public abstract ObjectEditor newEditor(Annotated objectEdtor, Modifier modifier) throws ObjectEditorException;

    /**
     * Creates new ObjectEditor based on object editor metadata
     * and modifier metadata.
     *
     * @param objectEdtor metadata that defines ObjectEditor class, factory will
     *   instantiate the class and pass to it restOfObjectMetadata
     * @param restOfObjectMetadata
     * @return object editor
     * @throws com.ixnovia.metadata.objecteditor.ObjectEditorException on failure if can not create objects, configure object editor etc.
     */
    public abstract ObjectEditor newEditor(Annotated objectEdtor, Annotated restOfObjectMetadata) throws ObjectEditorException;
}
