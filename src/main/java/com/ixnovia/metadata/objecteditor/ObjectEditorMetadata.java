package com.ixnovia.metadata.objecteditor;

import com.ixnovia.metadata.Metadata;

/**
 * Metadata object for ObjectEditor
 *
 */
public interface ObjectEditorMetadata extends Metadata {
    /**
     * Class name implementation of ObjectEditor
     *
     * @return class name object must implement
     */
    public String getObjectEditorClassName();

    /**
     * Class name of the Modifier interface implemented by this ObjectEditor
     *
     * @return should be non-empty string
     */
    public String getModifierClassName();

    /**
     * Returns the default editing mode
     *
     * @return Editing mode
     * @see ObjectEditor#POSTPONED
     * @see ObjectEditor#INSTANT
     * @see ObjectEditor#QUIET
     */
    public String getDefaultEditingMode();

    /**
     * Skin for the object editor
     * @return the skin ID defined for this object editor's representation
     */
    public String getSkin();
}
