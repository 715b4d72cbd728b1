/*
 * Joins a general Metadata record with the settings an object editor needs: the editor and
 * modifier class names, a skin and a default editing mode. The descriptive getters pass through to
 * the wrapped record, while the editor settings are fixed in the constructor. match first defers
 * to the wrapped record and then requires that the template is also ObjectEditorMetadata with the
 * same four editor settings.
 */
package com.ixnovia.metadata.objecteditor;

import com.ixnovia.metadata.Metadata;

public class DefaultObjectEditorMetadata implements ObjectEditorMetadata {

    protected Metadata wrapped;
    
    protected String editorClassName;
    
    protected String modifierClassName;
    
    protected String skin;
    
    protected String editingMode; 
    
    public DefaultObjectEditorMetadata(Metadata wrapped, String editorClassName, String modifierClassName, 
            String skin, String editingMode) {
        this.wrapped = wrapped;
        this.editorClassName = editorClassName;
        this.modifierClassName = modifierClassName;
        this.skin = skin;
        this.editingMode = editingMode;
    }
    
    public String getObjectEditorClassName() {
        return editorClassName;
    }

    public String getModifierClassName() {
        return modifierClassName;
    }

    public String getDefaultEditingMode() {
        return editingMode;
    }

    public String getSkin() {
        return skin;
    }

    public String getName() {
        return wrapped.getName();
    }

    public String getDescription() {
        return wrapped.getDescription();
    }

    public String getSubject() {
        return wrapped.getSubject();
    }

    public String getCreator() {
        return wrapped.getCreator();
    }

    public String getPublisher() {
        return wrapped.getPublisher();
    }

    public String getDate() {
        return wrapped.getDate();
    }

    public String getType() {
        return wrapped.getType();
    }

    public String getLanguage() {
        return wrapped.getLanguage();
    }

    public String getFormat() {
        return wrapped.getFormat();
    }

    /**
     * The location is the language value, so the factory's property keys are built from it.
     */
    public String getLocation() {
        return getLanguage();
    }

    /**
     * Every check must pass. The template's four editor values must not be null, because equals is
     * called on them.
     */
    public boolean match(Metadata template) {
        if (!wrapped.match(template)) {
            return false;
        }
        // This check comes after the wrapped match, so a plain Metadata template that matches the
        // wrapped record still fails here.
        if (!(template instanceof ObjectEditorMetadata)) {
            return false;
        }
        ObjectEditorMetadata oem = (ObjectEditorMetadata) template;
        if (!oem.getDefaultEditingMode().equals(getDefaultEditingMode())) {
            return false;
        }
        if (!oem.getModifierClassName().equals(getModifierClassName())) {
            return false;
        }
        if (!oem.getObjectEditorClassName().equals(getObjectEditorClassName())) {
            return false;
        }
        if (!oem.getSkin().equals(getSkin())) {
            return false;
        }
        
        return true;
    }

}
