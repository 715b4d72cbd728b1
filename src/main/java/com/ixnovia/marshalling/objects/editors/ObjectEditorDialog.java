/*
 * A modal dialog that hosts an ObjectEditor and returns whether the user confirmed the edit. The
 * dialog title comes from the Style of the edited object. init() switches the editor to quiet
 * mode, renders it into the content pane, and adds Ok/Cancel buttons plus Ctrl+Enter and Escape
 * key bindings. Ok asks the editor to submit and sets isOk; when the dialog was opened through
 * run, Ok also marshals the modifier's object into the ActivityEditor. Cancel clears isOk, and
 * both actions hide the dialog.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContract;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContractFactory;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ObjectEditorDialog extends JDialog implements ActivityTool {

    /* ***************************************************************************** *
     *  Construction and initialization.
     * ***************************************************************************** */

    public ObjectEditorDialog(Frame owner, ObjectEditor editor) throws HeadlessException, ObjectEditorException {
        // prepareTitle is static because it runs inside the super(...) call, before any instance
        // field such as editor is assigned.
        super(owner, prepareTitle(editor), true);
        this.editor = editor;
        // init reads the editor field, so it must come after the assignment. setLocationRelativeTo
        // comes after init because init's pack() gives the dialog the size that centering needs.
        init();
        setLocationRelativeTo(owner);
    }

    public ObjectEditorDialog(Dialog owner, ObjectEditor editor) throws HeadlessException, ObjectEditorException  {
        super(owner, prepareTitle(editor), true);
        this.editor = editor;
        init();
        setLocationRelativeTo(owner);
    }

    private static String prepareTitle(ObjectEditor editor) throws ObjectEditorException {
        Object obj = editor.getEditedObject();
        Style style = Style.getStyle(obj);
        return style.getTitle();
    }

    public void init() throws ObjectEditorException {
        // In quiet mode, neither StringObjectEditor nor TextFieldEditor passes keystrokes or focus
        // loss to the modifier, so edits only reach it through requestSubmit when Ok is pressed.
        editor.setEditingMode("http://www.ixnovia.com/metadata/objecteditor/editingmode/quiet");

        JPanel panel = new JPanel(new BorderLayout());

        SwingContractFactory scf = new SwingContractFactory();
        SwingContract contract = scf.createContract(java.util.Locale.getDefault(), null);
        editor.sign(contract);
        editor.render(getContentPane(), BorderLayout.NORTH);
        
        panel.add(createButtonsPanel(), BorderLayout.SOUTH);
        getContentPane().add(panel);

        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Ctrl+Enter fires Ok
        // and Escape fires Cancel wherever focus sits inside the dialog.
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK, false), "okAction");
        ActionMap am = getRootPane().getActionMap();
        am.put("okAction", okAction);

        im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "cancelAction");
        am = getRootPane().getActionMap();
        am.put("cancelAction", cancelAction);

        pack();
    }

    public ObjectEditor getEditor() {return editor;}
    private final ObjectEditor editor;


    /**
     * Becomes true only when requestSubmit and the optional marshalling both finish without an
     * exception; read it after setVisible(true) returns.
     */
    public boolean isOk = false;

    private JPanel createButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        panel.setLayout(new FlowLayout());

        JButton okBtn = new JButton("Ok");
        okBtn.addActionListener(okAction);
        panel.add(okBtn);

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(cancelAction);
        panel.add(cancelBtn);

        cancelBtn.requestFocus();
        return panel;
    }

    private final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            isOk = false;
            setVisible(false);
        }
    };

    /**
     * The order is submit, then set isOk, then marshal. Any exception resets isOk, is logged and
     * shown, and the finally block still hides the dialog, because finally runs even after the
     * return in the catch block.
     */
    private final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try {
                // For StringObjectEditor, text that prepareObject cannot convert arrives here as
                // an ObjectEditorException.
                editor.requestSubmit();
                isOk = true;
                
                // activityEditor is null unless the dialog was shown through run, so plain
                // setVisible(true) callers skip the marshalling.
                if (activityEditor != null) {
                    Object obj = editor.getModifier().getObject();
                    activityEditor.setInputData(MarshallingUtils.createMarshallStream(obj));
                }
            }
            catch (Exception e1) {
                isOk = false;
                Log.err(e1);
                JOptionPane.showMessageDialog(ObjectEditorDialog.this, e1.getMessage(), "Exception thrown, see log.", JOptionPane.ERROR_MESSAGE);
                return;
            }
            finally {
                setVisible(false);
            }
        }
    };

    /**
     * The null casts select the Frame constructor overload. A null component, or a window that is
     * neither a Frame nor a Dialog, yields an ownerless dialog.
     */
    public static ObjectEditorDialog newObjectEditorDialog(Component comp, ObjectEditor editor) throws ObjectEditorException {
        if (comp == null)
            return new ObjectEditorDialog((Frame)null, editor);

        Window win = SwingUtilities.windowForComponent(comp);

        if (win instanceof Frame)
            return new ObjectEditorDialog((Frame)win, editor);

        if (win instanceof Dialog)
            return new ObjectEditorDialog((Dialog)win, editor);

        return new ObjectEditorDialog((Frame)null, editor);
    }

    private ActivityEditor activityEditor = null;
    /**
     * Because the dialog is modal, setVisible(true) blocks until Ok or Cancel hides it. The
     * ActivityEditor must therefore be stored first so that okAction can see it.
     */
    public void run(ActivityEditor editor) {
        activityEditor = editor; // save the editor to save the data onOk
        setVisible(true);
    }
}
