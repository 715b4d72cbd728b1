/*
 * An abstract editor that changes an object through its string form, where subclasses turn text
 * back into an object with prepareObject. The StringObjectEditStyles style chosen for the object
 * supplies a SwingHandler, whose component StringPanel lays out with a label and annotation
 * buttons. Edits reach the modifier in two steps. doChange converts the text, passes annotated
 * objects through AnnotatedObjectFactory.adopt, calls onChange and replaces object; doSubmit calls
 * onSubmit. The editing mode decides whether a value change or a focus loss triggers these steps,
 * and requestSubmit runs both unconditionally.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.AbstractObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A simple editor for String objects.
 *
 */
public abstract class StringObjectEditor extends AbstractObjectEditor {
    protected StringPanel stringPanel = null;
    protected Dimension dim;
    protected StringObjectEditStyles.AbstractStyle style;

    public StringObjectEditor(Object object, Modifier modifier, Dimension dim) {
        super(object, modifier);
        this.dim = dim;
        // style must be set before StringPanel is built, because the panel's constructor asks
        // style for its handler factory.
        style = StringObjectEditStyles.getStyle(object);
        stringPanel = new StringPanel();
    }

    /**
     * Creates the object with default dimension of the text area: 50 (width) x 15 (height)
     * @param object
     */
    public StringObjectEditor(Object object, Modifier modifier) {
        // The default dimension is 50 wide by 15 high.
        this(object, modifier, new Dimension(50, 15));
    }

    public JPanel getPanel() throws ObjectEditorException {
        return stringPanel;
    }

    /**
     * Throws PrepareException when the text cannot be turned into an object; requestSubmit and the
     * panel's listeners handle that case differently.
     */
    protected abstract Object prepareObject(String string) throws PrepareException;

    /**
     * ObjectEditorExceptions raised inside doChange or doSubmit are shown and swallowed there, so
     * only a PrepareException makes this method throw. If onChange fails, doSubmit still runs.
     */
    public void requestSubmit() throws ObjectEditorException {
      try {
          stringPanel.doChange();
          stringPanel.doSubmit();
      }
      catch(PrepareException e) {
          // the entered string could not be turned into an object.
          throw new ObjectEditorException("Cannot create object from the text. Reason:" + e.getMessage(), e);
      }
    }

    public void close() throws ObjectEditorException {

    }

    public void setDimension(Dimension d) {
        this.dim = d;
    }

    class StringPanel extends AbstractObjectEditor.ObjectEditorPanel implements FocusListener, StringObjectEditStyles.SwingHandler.ChangeListener {
        final Component comp;
        StringObjectEditStyles.SwingHandler oh;

        public StringPanel() {
            // The handler is seeded with object.toString() and reports edits to valueChanged
            // through this panel, which is registered as its listener.
            oh = style.getHandlerFactory().newSwingHandler();
            oh.setString(object.toString());
            oh.addListener(this);
            comp = oh.getComponent();
            initUI();
        }

        void initUI() {
            setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();

            // put the label-annotation
            constraints.gridx = 0; 
            // Rows top to bottom are the label, the handler component, the annotation buttons, and
            // a filler. Only the filler has weight 1 and fill BOTH, so it takes all spare space
            // and keeps the other rows packed at the top-left.
            constraints.gridy = 0;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(5,5,2,5);
            add(createLabelArea(), constraints);


            // put the ObjectHandler's GUI.
            constraints.gridx = 0; 
            constraints.gridy = 1;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            add(comp, constraints);


            constraints.gridx = 0; 
            constraints.gridy = 2;
            constraints.gridwidth = 1; 
            constraints.gridwidth = 1; 
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3,5,2,5);
            add(createAnnotButtonsPanel(), constraints);
            
            // put the invisible panel for padding.
            constraints.gridx = 0; 
            constraints.gridy = 3;
            constraints.gridwidth = 2; 
            constraints.gridwidth = 2; 
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;
            add(new JPanel(), constraints);

            refresh();
            updateLabel();
            comp.addFocusListener(this);

            // Deferred to the event queue so the focus request happens after the panel has been
            // added to a displayed window.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    comp.requestFocus();
                }
            });
            
            makeComponentDefault(comp);             
        }

        /**
         * object is replaced only after modifier.onChange returns. If onChange throws, the old
         * object stays and the error is shown in a dialog. A PrepareException from prepareObject
         * propagates before the modifier is touched.
         */
        void doChange() throws PrepareException {
            try {
                Object newObject = null;
                newObject = prepareObject(oh.getString());
                if (object instanceof Annotated)
                    newObject = AnnotatedObjectFactory.adopt(newObject, object);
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
         * The instant mode changes and submits, the postponed mode only changes, and any other
         * mode (such as quiet) does nothing here.
         */
        public void valueChanged(String newValue) {
            try {
                String editMode = getEditingMode();
                if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant")) {
                    doChange();
                    doSubmit();
                }
                else if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed")) {
                    doChange();
                }
            }
            catch (PrepareException e1) {
                Log.err(e1);
                JOptionPane.showMessageDialog(this, "Cannot create object from the text. Reason:" + e1.getMessage());
            }
        }

        public void focusGained(FocusEvent e) {

        }

        /**
         * Uses the same mode mapping as valueChanged, so leaving the field commits the text the
         * same way an edit does.
         */
        public void focusLost(FocusEvent e) {
            try {
                String editMode = getEditingMode();
                if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/postponed")) {
                    doChange();
                }
                else if (editMode.equals("http://www.ixnovia.com/metadata/objecteditor/editingmode/instant")) {
                    doChange();
                    doSubmit();
                }
            }
            catch (PrepareException e1) {
                Log.err(e1);
                JOptionPane.showMessageDialog(this, "Cannot create object from the text. Reason:" + e1.getMessage());
            }
            
        }

        /**
         * Resets the handler's text to the current object's string form.
         */
        protected void refresh() {
            oh.setString(object.toString());
        }
    }
}
