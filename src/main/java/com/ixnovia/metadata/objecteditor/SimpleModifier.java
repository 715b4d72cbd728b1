/*
 * Keeps one edited value and a list of listeners behind the Modifier contract: onChange stores the
 * value, getObject returns it, onCancel clears it, and onSubmit does nothing. The value and the
 * listener list are both transient, so a deserialized instance starts with no value, and
 * readObject gives it a new empty list. Subclasses can call the protected fire methods to notify
 * listeners in the order they were added.
 */
package com.ixnovia.metadata.objecteditor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleModifier implements Modifier, Serializable {
    /**
     * Latest value passed to onChange, or null before any change and after onCancel.
     */
    private transient Object data;
    protected transient List listeners = new ArrayList();

    /**
     * Transient fields are neither written nor given their initializers on deserialization, so
     * without this, listeners would stay null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new ArrayList();
    }

    /**
     * @see Modifier#addModifierListener
     */
    public void addModifierListener(ModifierListener listener) {
        listeners.add(listener);
    }

    /**
     * @see Modifier#getModifierListeners
     */
    public synchronized ModifierListener[] getModifierListeners() {
        // Copies into a new array, so changing the returned array leaves the registered listeners
        // as they are.
        return (ModifierListener[])listeners.toArray(
                new ModifierListener[listeners.size()]);
    }

    /**
     * @see Modifier#removeModifierListener
     */
    public synchronized void removeModifierListener(ModifierListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies listeners in registration order while holding this object's lock; if a listener
     * throws, the remaining listeners are not called.
     */
    protected synchronized void fireValueChanged() {
        Iterator iter = listeners.iterator();
        while(iter.hasNext()) {
            ModifierListener listener = (ModifierListener) iter.next();
            listener.valueChanged();
        }
    }
    protected synchronized void fireValueSubmited(Modifier modifier, Object oldRoot) {
        Iterator iter = listeners.iterator();
        while(iter.hasNext()) {
            ModifierListener listener = (ModifierListener) iter.next();
            listener.valueSubmited(modifier, oldRoot);
        }
    }
    /**
     * @see Modifier#getObject()
     */
    public Object getObject() throws ObjectEditorException {
        return data;
    }
    /**
     * @see Modifier#getSubObject()
     */
    public Object getSubObject() {
        return null;
    }
    /**
     *
     * @param data Object
     * @throws ObjectEditorException
     */
    public void onChange(Object data) throws ObjectEditorException {
        this.data = data;
    }

    /*
    SimpleModifier can accept object and can have object be retrieved from it,
    that is all it can do, and therefore onSubmit and onCancel do not have
    any effect
    */
    public void onSubmit() throws ObjectEditorException { }

    public void onCancel() throws ObjectEditorException {
        data = null;
    }
}
