package com.ixnovia.metadata.objecteditor;

/**
 * Common interface for every Object Editors modifier object
 *
 */
public interface Modifier {
    /**
     * Adds listener to modifier object, listener will be notified of value changes etc
     * @param listener ModifierListener that listener for changes.
     */
    public void addModifierListener(ModifierListener listener);
    /**
     * Removes modifier listener from modifier object
     * @param listener ModifierListener that listens for changes
     */
    public void removeModifierListener(ModifierListener listener);

    /**
     * Returns all listeners have been added listen to the modifier object
     * @return ModifierListener added listeners
     */
    public ModifierListener[] getModifierListeners();
    /**
     * Invoke effect of value changed in object editor
     * @param newValue the changed value
     * @throws ObjectEditorException on failure
     */
    public void onChange(Object newValue) throws ObjectEditorException;

    /**
     * Invoke effect of submitting new value in object editor
     * @throws ObjectEditorException on failure
     */
    public void onSubmit() throws ObjectEditorException;

    /**
     * Invoke effect of cancelling value editing in the object editor
     * @throws ObjectEditorException on failure
     */
    public void onCancel() throws ObjectEditorException;

    /**
     * Invoke to retrieve the updated object to the application
     * @return Object the updated object
     * @throws ObjectEditorException on failure
     */
    public Object getObject() throws ObjectEditorException;

    /**
     * Returns the sub object for which modifier object modifies, may be <code>null</code>
     * @return Object the object to which modifier object is associated to
     */
    public Object getSubObject();
}
