package com.ixnovia.metadata.objecteditor;

/**
 * Callback for a Modifier's listeners; valueChanged carries no data, so listeners must query the
 * modifier for the new value.
 */
public interface ModifierListener {
    /**
     * Invoked when the object is changed in the Object editor
     */
    public void valueChanged();

    /**
     * Invoked when the changes to the object are submited
     * @param modifier A modifier that has been submited
     * @param submitedRoot the root of the submited change
     */
    public void valueSubmited(Modifier modifier, Object submitedRoot);
}
