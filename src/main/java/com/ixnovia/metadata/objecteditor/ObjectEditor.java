package com.ixnovia.metadata.objecteditor;

import com.ixnovia.metadata.objecteditor.contracts.UserAgentAgreement;
import com.ixnovia.metadata.objecteditor.contracts.UserAgentContract;

import java.util.Set;

/**
 * Contract between an application and an editor: render an object, collect edits under one of
 * three editing modes, then submit or close.
 */
public interface ObjectEditor {
    /**
     * Object editors should have mode when editing is carried out so that
     * any values assigned to the object are trasfered imediately
     */
    public static final String INSTANT = "http://www.ixnovia.com/metadata/objecteditor/editingmode/instant";

    /**
     * Object editors should have mode where changes are postponed and
     * editor is in "suspended" state until changes are explicitly submited.
     * In this case changes are accessible via Modifier object
     * @see #getModifier
     */
    public static final String POSTPONED = "http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed";

    /**
     * Object editors should have mode where changes are done to the object
     * and change is submited imediately, but there is no notification to
     * the user.
     */
    public static final String QUIET = "http://www.ixnovia.com/metadata/objecteditor/editingmode/quiet";

    /**
     * Returns an unmodifiable set of contract IDs, supported by this editor
     * @return set of id strings
     */
    public Set getSupportedAgents();

    /**
     * Signs agreement with user agent, user agent can have different modes
     *
     * @param contract the contract to agree
     * @return user agent agreement
     * @throws ObjectEditorException if agreement can not be established
     */
    public UserAgentAgreement sign(UserAgentContract contract) throws ObjectEditorException;

    /**
     * Load new object to object editor for edit
     *
     * @param itemId the item id
     * @param root the object to edit
     * @return the rendered object, <br>
     *   example: The Object which has property in current context of type
     *   UI Component, won't have a reference to rendered component,
     *   but this value will be assigned to it.
     *   Another Example: Object Editor may wrap passed object within its rendered output,
     *   and resulting definition would be different from the passed
     * @throws ObjectEditorException
     */
    public Object render(Object itemId, Object root) throws ObjectEditorException;

    /**
     * Submit new object to object editor, for editor to apply them to
     * new version of the object
     *
     * @param toolkitItemId ID object editor returned earlier to identify the object in mapping table
     * @return Object new version of the object
     * @throws ObjectEditorException
     */
    public Object submit(Object toolkitItemId) throws ObjectEditorException;

    /**
     * Close the edited object and cease all its edit activities
     * @throws ObjectEditorException
     */
    public void close() throws ObjectEditorException;

    /**
     * Returns the modifier object associated with the object editor,
     * @return the Modifier object, <code>null</code> if modifier is not
     * supported
     */
    public Modifier getModifier();

    /**
     * Object editor should support different editing modes,
     * that have string values
     *
     * @param mode the mode to set. Mode can be one of constants:
     *   INSTANT, POSTPONED, QUIET
     * @throws ObjectEditorException if such mode is not supported or
     * other conditions deny setting this mode.
     */
    public void setEditingMode(String mode) throws ObjectEditorException;


    /**
     * The current editing mode
     *
     * @return mode the mode to set. Mode can be one of constants:
     *   INSTANT, POSTPONED, QUIET
     */
    public String getEditingMode();
    /**
     * Object editors should support object submittions in
     * different editing modes.
     *
     * Notifies object editor, that it should submit new object version.
     * This method is used only if editor is in editing mode other then POSTPONED
     *
     * @throws ObjectEditorException if editor is in POSTPONED editing mode.
     */
    public void requestSubmit() throws ObjectEditorException;

    /**
     * Returns the object which is edited in the Object Editor
     * @return The object that is being edited. <code>null</code> if
     * no object is currently being edited.
     */
    public Object getEditedObject();
}
