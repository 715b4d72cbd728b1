/*
 * An abstract editor that edits an object as one line of text in a 30-column JTextField, where
 * subclasses convert the text with prepareObject. StringPanel stacks the label, the field, a thin
 * gray divider, the annotation buttons and a filler. It listens to both document edits and focus
 * changes. doChange rebuilds the object from the text, re-applies the old object's annotation
 * through AnnotatedObjectFactory.annotate, informs the modifier and replaces object; doSubmit
 * calls onSubmit. The editing mode decides which of these each event triggers.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A simple editor for String objects.
 *
 */
public abstract class TextFieldEditor extends AbstractObjectEditor {
    protected StringPanel stringPanel = null;

    public TextFieldEditor(Object object, Modifier modifier) throws ObjectEditorException {
        super(object, modifier);
        // The panel is built after super(...) because its initUI reads object, through refresh,
        // from the base class.
        stringPanel = new StringPanel();
    }

    public JPanel getPanel() throws ObjectEditorException {
        return stringPanel;
    }

    /**
     * Unlike StringObjectEditor, this declares no checked exception, so doChange has no
     * conversion-failure path.
     */
    protected abstract Object prepareObject(String string);
    public void close() throws ObjectEditorException {}

    class StringPanel extends AbstractObjectEditor.ObjectEditorPanel implements DocumentListener, FocusListener {
        final JTextField input = new JTextField(30);

        public StringPanel() {
            initUI();
        }

        void initUI() {
            setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();

            // put the label-annotation
            constraints.gridx = 0; 
            constraints.gridy = 0;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            add(createLabelArea(), constraints);


            // put the ObjectHandler's GUI.
            constraints.gridx = 0; 
            constraints.gridy = 1;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            add(input, constraints);

            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            
            JPanel diffPanel = new JPanel();
            diffPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            // The panel is one pixel high and as wide as the field's preferred width, so it draws
            // a gray rule under the input.
            diffPanel.setPreferredSize(new Dimension(input.getPreferredSize().width, 1));
            diffPanel.setForeground(Color.GRAY);
            add(diffPanel, constraints);

            constraints.gridx = 0; 
            constraints.gridy = 3;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            add(createAnnotButtonsPanel(), constraints);

            // put the invisible panel for padding.
            constraints.gridx = 0; 
            constraints.gridy = 4;
            constraints.gridwidth = 2; 
            constraints.gridwidth = 2; 
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;
            add(new JPanel(), constraints);
            
            // The text is filled before the document listener is attached, so loading the initial
            // value does not fire textChanged and push a change to the modifier.
            refresh();
            updateLabel();
            input.getDocument().addDocumentListener(this);
            input.addFocusListener(this);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    input.requestFocus();
                }
            });

            makeComponentDefault(input);
        }

        /**
         * object is replaced only after onChange succeeds. On an ObjectEditorException the old
         * object and its annotation are kept and the error is shown.
         */
        void doChange()  {
            try {
                Object newObject = null;
                newObject = prepareObject(input.getText());
                if (object instanceof Annotated) {
                    Object annot = ((Annotated)object).getAnnotation();
                    newObject = AnnotatedObjectFactory.annotate(newObject, annot);
                }
                modifier.onChange(newObject);
                object = newObject;
            } catch (ObjectEditorException e1) {
                Log.err(e1);
                JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

        }

        void doSubmit() {
            try {
                modifier.onSubmit();
            } catch (ObjectEditorException e1) {
                Log.err(e1);
                JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * In the instant mode, every document edit (each typed or deleted character) both changes
         * and submits; the postponed mode only changes, and other modes ignore edits.
         */
        public void textChanged() {
            String editMode = getEditingMode();
            if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant")) {
                doChange();
                doSubmit();
            }
            else if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed")) {
                doChange();
            }            
        }

        /**
         * All three DocumentListener callbacks route to textChanged, whatever kind of document
         * change occurred.
         */
        public void insertUpdate(DocumentEvent e)  {
            textChanged();
        }

        public void removeUpdate(DocumentEvent e)  {
            textChanged();
        }

        public void changedUpdate(DocumentEvent e)  {
            textChanged();
        }

        public void focusGained(FocusEvent e)  {

        }

        /**
         * This mapping differs from textChanged. The postponed mode changes and submits, the quiet
         * mode does nothing, and every other mode, including instant, only changes.
         */
        public void focusLost(FocusEvent e) {
            String editMode = getEditingMode();
            if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed")) {
                doChange();
                doSubmit();
            }
            else if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/quiet")) {

            }
            else {
                doChange();
            }
        }

        public void removeObject() {
        }

        /**
         * Shows the current object's string form in the field.
         */
        protected void refresh() {
            input.setText(object.toString());
        }
    }
}
