package com.ixnovia.metadata.objecteditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A basic implementation of Modifier interface which contains a common logic
 * for listeners handling.
 */
public abstract class AbstractModifier implements Modifier {

    /**
     * <code>listeners</code> - list of subscribed listeners.
     */
    protected List listeners = new ArrayList();
    
    /**
     * <code>root</code> - a root object being edited
     */
    protected Object root;
    
    /**
     * <code>subObject</code> - a sub object being edited
     */
    protected Object subObject;

    /**
     * Creates an instance of the modifier.
     * @param root a root object being edited
     * @param subObject a sub-object beeing edited
     * @throws ObjectEditorException the Modifier cannot be created
     */
    public AbstractModifier(Object root, Object subObject) throws ObjectEditorException {
        this.root = root;
        this.subObject = subObject;
    }

    /**
     * Adds an instance of listener to the list.
     * 
     *  @param listener a modifier listener to be added 
     */
    public void addModifierListener(ModifierListener listener) {
        // Unlike the other listener methods this one is not synchronized, so adding while a fire
        // loop iterates can make that loop fail on the shared list.
        listeners.add(listener);
    }

    /**
     * Gets the list of subscribed listeners.
     * @return a list of listeners
     */
    public synchronized ModifierListener[] getModifierListeners() {
        // The array is a snapshot; later subscriptions or removals do not alter an array already
        // handed out.
        return (ModifierListener[]) 
            listeners.toArray(new ModifierListener[listeners.size()]);
    }
    
    /**
     * Removes a given listener instance from the list of subscribed 
     * listeners. If the instance is not in the list, the list stays unchanged.
     * 
     * @param listener a listener to be removed
     */
    public synchronized void removeModifierListener(ModifierListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires an event that a value has been changed.
     * @see ModifierListener
     */
    protected synchronized void fireValueChanged() {
        // Listeners run in subscription order while this object's lock is held; a listener that
        // adds or removes itself during the loop makes the iterator fail.
        Iterator iter = listeners.iterator();

        while (iter.hasNext()) {
            ModifierListener listener;
            listener = (ModifierListener) iter.next();
            listener.valueChanged();
        }
    }

    /**
     * Fires an event that a new value has been submited.
     * @param modifier a source of the event
     * @param oldRoot the root object before the submission
     * @see ModifierListener
     */
    protected synchronized void fireValueSubmited(Modifier modifier, Object oldRoot) {
        // Each listener gets the source modifier and the root as it was before submission, so it
        // can compare the old root with the new one from getObject.
        Iterator iter = listeners.iterator();

        while (iter.hasNext()) {
            ModifierListener listener;
            listener = (ModifierListener) iter.next();
            listener.valueSubmited(modifier, oldRoot);
        }
    }
    
    /**
     * Gets the sub-object being modified
     */
    public Object getSubObject() {
       return subObject;
    }
    
    /**
     * Gets the root object being modified
     */
    public Object getObject() {
        return root;
    }

}
