package com.ixnovia.marshalling;

import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;

/**
 * Interface for pluggable marshalled object factories.
 * Unique ID property is used as a key for searching
 * appropriate factory for marshalled object.
 */
public interface ObjectFactory {

    /**
     * Create new instance for specified class.
     * Implementation should return instance which identification ID
     * must differ from ID of any previously created instance.
     *
     * @return newly created object.
     *
     * @throws MarshallingException an error occurred during
     *                              object create.
     */
    public Object newObject() throws MarshallingException;

    /**
     * Creation of object of the class with the given name.
     *
     * @param className   name of the class for which we need to build object.
     * @param constructor parameters for initially creating objects fields
     *                    using standard public ctors.
     *
     * @return instance of the created object.
     */

    public Object newObject(String className, Object[] constructor)
        throws MarshallingException;

    /**
     * Create new instance of object with specified class and constructor
     * parameters. Implementation should implement the following logic.
     * <ul>
     * <li>First of all build array of parameter types based on constructor
     * parameter values.</li>
     * <li>Second, build a constructor using class name and constructor
     * types.</li>
     * </ul>
     *
     * @return newly created instance of wrapper for target class.
     *
     * @throws MarshallingException an error occurred during
     *                              object create.
     */
    public Object newObject(final Object[] params) throws MarshallingException;

    /**
     * Create new instance for unmarshalling. Depending on factory type,
     * implementation may read into this instance an object data from
     * InputStream.
     *
     * @param stream input stream to read object data from.
     *
     * @return an object read from stream.
     *
     * @throws MarshallingException an error occurred unmarshalling object.
     */
    public Object newObject(InputStream stream) throws MarshallingException;

    /**
     * Create object reference. For factories not supporting reference
     * marshalling should be return <code>null</code>.
     *
     * @return ObjectReference for this factory or <code>null</code> if
     *         not supported.
     *
     * @see ObjectReference
     */
    public ObjectReference newReference();

    /**
     * Create object reference. For factories not supporting reference
     * marshalling should be return <code>null</code>.
     *
     * @param object object that is being referred.
     *
     * @return ObjectReference for this factory or <code>null</code> if
     *         not supported.
     *
     * @see ObjectReference
     */
    public ObjectReference newReference(Object object);

    /**
     * Create object reference. For factories not supporting reference
     * marshalling should be return <code>null</code>.
     *
     * @param className name of the class of object being referred.
     *
     * @return ObjectReference for this factory or <code>null</code> if
     *         not supported.
     *
     * @see ObjectReference
     */
    public ObjectReference newReference(String className)
        throws ClassNotFoundException;

    /**
     * Create object reference that refers to particular class. For factories
     * not supporting reference marshalling should be return <code>null</code>.
     *
     * @param className name of the class of object being referred.
     * @param object    object referred by object reference.
     *
     * @return ObjectReference for this factory or <code>null</code> if
     *         not supported.
     *
     * @see ObjectReference
     */
    public ObjectReference newReference(String className, Object object);

    /**
     * Get the default class name for this factory.
     *
     * @return default class name for this factory.
     */
    public String getDefaultClass();

    /**
     * Check if factory supports particular class.
     *
     * @param className name of the class to check.
     *
     * @return <code>true</code> if the class is supported.
     */
    public boolean isSupportedClass(String className);

    /**
     * Create default object editor for the specified object.
     *
     * @param target   target object which this editor should modify.
     * @param modifier modifier used by the editor.
     *
     * @return default object editor.
     *
     * @throws ObjectEditorException an error occurred during ObjectEditor
     * instance creation.
     * @see ObjectEditor
     * @see Modifier
     */
    public ObjectEditor newDefaultEditor(Object target, Modifier modifier)
        throws ObjectEditorException;

    /**
     * Create default object editor for target class that is supported by
     * the factory.
     *
     * @param className name of class of object being edited.
     * @param target    target object which this editor should modify.
     * @param modifier  modifier used by the editor.
     *
     * @return default object editor.
     *
     * @throws ObjectEditorException an error occurred during ObjectEditor
     * instance creation.
     * @see ObjectEditor
     * @see Modifier
     */
    public ObjectEditor newDefaultEditor(String className, Object target,
        Modifier modifier) throws ObjectEditorException;
}
