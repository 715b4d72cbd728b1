/*
 * Provides the editor for NullObject values: there is nothing to enter, so its panel shows only
 * the label area. A submit always reports the unchanged object to the modifier through onChange
 * and then calls onSubmit.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Null object editor. Returns null object.
 * 
 */
public class NullObjectEditor extends AbstractObjectEditor {

    protected NullPanel panel = new NullPanel();

    public NullObjectEditor(Object object, Modifier modifier) throws ObjectEditorException {

        super(object, modifier);

        // Any object other than a NullObject fails construction.
        if (!(object instanceof NullObject)) {
            throw new ObjectEditorException("This object editor accepts " + NullObject.class.getName() + " instance only");
        }
    }

    public JPanel getPanel() throws ObjectEditorException {

        return panel;
    }

    public void close() throws ObjectEditorException {
    }

    public void requestSubmit() throws ObjectEditorException {
        // onChange is called before onSubmit, so the modifier holds the object when the submit
        // happens.
        modifier.onChange(object);
        modifier.onSubmit();
    }

    class NullPanel extends ObjectEditorPanel {

        JLabel label = new JLabel();

        public NullPanel() {

            super();

            add(createLabelArea());
            updateLabel();
        }

        /**
         * Nothing is refreshed, since the panel shows no value.
         */
        protected void refresh() {}

    }

}
