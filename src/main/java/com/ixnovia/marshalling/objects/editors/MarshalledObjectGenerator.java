/*
 * Provides a modal dialog that creates or edits a Marshalled object and shows its rendered form.
 * The user picks an ObjectFactory class by name. Instantiate asks that factory for a new object,
 * and Edit reuses the current object's own factory. Both open the factory's default editor in an
 * ObjectEditorDialog and keep the result only when that dialog reports Ok. The current instance
 * lives in the object field and is shared by render, generate, clearInstance and the editing
 * actions. Callers read isOk after the dialog closes and then call generate. A main method loads
 * or creates a repository document, edits it, and writes the result back as UTF-8.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.IdObject;
import com.ixnovia.metadata.objecteditor.AbstractModifier;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MarshalledObjectGenerator extends JDialog {

    private JTextField url = new JTextField("");

    /**
     * Lists the factory names registered in ObjectFactoryMap. The combo is made editable in init,
     * so any class name can be typed as well.
     */
    private JComboBox factory = new JComboBox(ObjectFactoryMap.getInstance().getFactoryNames());

    private JTextField clazz = new JTextField("");

    private JTextArea renderedArea = new JTextArea();

    private JLabel instanceLabel;

    /**
     * Set true only by the Ok button and false by Cancel; callers read it once the modal dialog
     * has closed.
     */
    public boolean isOk = false;

    /**
     * Current instance being generated; null means no instance, and render must not be called in
     * that state.
     */
    private Marshalled object;

    public MarshalledObjectGenerator(Frame owner, Marshalled initialObject) throws HeadlessException {
        super(owner, "MOG (Marshalled Object Generator), version 0.9", true);
        object = initialObject;
        init();
        setLocationRelativeTo(owner);
    }

    public MarshalledObjectGenerator(Dialog owner, Marshalled initialObject) throws HeadlessException {
        super(owner, "MOG (Marshalled Object Generator), version 0.9", true);
        object = initialObject;
        init();
        setLocationRelativeTo(owner);
    }

    private void init() {
        Container cont = new JPanel();
        cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));

        cont.add(new JLabel("factory:"));
        factory.setAlignmentX(Component.LEFT_ALIGNMENT);
        cont.add(factory);
        factory.setEditable(true);

        cont.add(new JLabel("class (leave blank for default):"));
        cont.add(clazz);

        JLabel label = new JLabel("url (leave blank for default):");
        cont.add(label);
        cont.add(url);

        JPanel instanceButtons = createInstanceButtons();
        instanceButtons.setAlignmentX(Component.LEFT_ALIGNMENT);
        cont.add(instanceButtons);

        instanceLabel = new JLabel("rendered instance (no instance):");
        cont.add(instanceLabel);
        JScrollPane scrollPane = new JScrollPane(renderedArea);
        scrollPane.setPreferredSize(new Dimension(250, 150));
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        cont.add(scrollPane);

        JPanel buttons = createButtonsPanel();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        cont.add(buttons);

        getContentPane().add(cont);

        // An initial object shows its identity string and rendered form at once, and its factory
        // class is preselected in the combo.
        if (object != null) {
            IdObject id = MarshallingUtils.newIdObject(object);
            instanceLabel.setText("rendered instance " + id.getIdentityString()
                    + ":");
            render();
            factory.setSelectedItem(object.getObjectFactoryClass().getName());
        }

        pack();
    }

    private JPanel createInstanceButtons() {

        JPanel cont = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton instBtn = new JButton("Instantiate");
        instBtn.addActionListener(new ContextGroupAction() {

            protected void actionPerformedInternal(
                    java.awt.event.ActionEvent e) {

                try {
                    instantiate();
                } catch (Exception e1) {
                    Log.err(e1);
                    // Errors from instantiate or edit are logged and shown in a message box
                    // instead of propagating out of the action.
                    JOptionPane.showMessageDialog(
                            MarshalledObjectGenerator.this, e1.getMessage(),
                            "Exception thrown, see log.", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cont.add(instBtn);

        JButton editBtn = new JButton("Edit");
        editBtn.addActionListener(new ContextGroupAction() {

            protected void actionPerformedInternal(
                    java.awt.event.ActionEvent e) {

                try {
                    edit();
                } catch (Exception e1) {
                    Log.err(e1);
                    JOptionPane.showMessageDialog(
                            MarshalledObjectGenerator.this, e1.getMessage(),
                            "Exception thrown, see log.", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cont.add(editBtn);

        JButton clearBtn = new JButton("Clear");
        clearBtn.addActionListener(new ContextGroupAction() {

            protected void actionPerformedInternal(
                    java.awt.event.ActionEvent e) {

                clearInstance();
            }
        });
        cont.add(clearBtn);

        return cont;
    }

    private JPanel createButtonsPanel() {

        JPanel panel = new JPanel(new FlowLayout());

        JButton button = new JButton("Ok");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                isOk = true;
                setVisible(false);
            }
        });
        panel.add(button);
        // Pressing Enter in the dialog activates Ok.
        getRootPane().setDefaultButton(button); // ENTER key

        button = new JButton("Cancel");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                isOk = false;
                setVisible(false);
            }
        });
        panel.add(button);

        return panel;
    }

    private ObjectFactory getFactory() throws ClassNotFoundException,
                                     IllegalAccessException, InstantiationException {

        // The selected or typed text is loaded as a class and created with its no-argument
        // constructor. A name that is not an ObjectFactory fails at the cast with
        // ClassCastException, which is not among the declared exceptions.
        Class factoryClass = Class.forName(factory.getSelectedItem().toString());
        return (ObjectFactory) factoryClass.newInstance();
    }

    private void clearInstance() {
        object = null;
        renderedArea.setText("");
        instanceLabel.setText("rendered instance (no instance):");
    }

    private void instantiate() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, MarshallingException, ObjectEditorException {

        ObjectFactory factory = getFactory();

        // The factory's new object becomes the current instance at once, before the editor runs,
        // so it is kept even when the editor is cancelled; only the label and rendered text stay
        // unchanged.
        object = (Marshalled)factory.newObject();
        
        // The modifier stores each changed value as its root, and cancelling clears it; submit
        // does nothing, so the result is read back only after the dialog closes.
        Modifier modif = new AbstractModifier(object, null) {

            public void onChange(Object data) {

                this.root = data;
            }

            public void onSubmit() {
            }

            public void onCancel() {
                root = null;
            }
        };

        ObjectEditorDialog editorDlg = ObjectEditorDialog.newObjectEditorDialog(this, factory.newDefaultEditor(object, modif));

        editorDlg.setVisible(true);
        
        // On Ok, the edited result replaces the current instance and the label and rendered text
        // are refreshed.
        if (editorDlg.isOk) {
            
            object = (Marshalled)modif.getObject();
            IdObject id = MarshallingUtils.newIdObject(object);
            instanceLabel.setText("rendered instance " + id.getIdentityString()
                    + ":");
            render();
        }
    }

    private void edit() throws ObjectEditorException, IllegalAccessException, InstantiationException, MarshallingException, ClassNotFoundException {

        if (object == null) {
            // With no current instance, Edit behaves like Instantiate.
            instantiate();
            return;
        }

        // The factory is taken from the object itself, not from the combo, so editing always uses
        // the factory that produced the object.
        ObjectFactory factory = (ObjectFactory)object.getObjectFactoryClass().newInstance();

        Modifier modif = new AbstractModifier(object, null) {

            public void onChange(Object data) {

                this.root = data;
            }

            public void onSubmit() {
            }

            public void onCancel() {
                root = null;
            }
        };

        ObjectEditorDialog editorDlg = ObjectEditorDialog.newObjectEditorDialog(this, factory.newDefaultEditor(object, modif));

        editorDlg.setVisible(true);
        
        if (editorDlg.isOk) {
            
            object = (Marshalled)modif.getObject();
            IdObject id = MarshallingUtils.newIdObject(object);
            instanceLabel.setText("rendered instance " + id.getIdentityString() + ":");
            render();
        }
    }

    public void render() {
        // Renders into a StringWriter, so the text area shows the object's full output; an
        // IOException is logged and rethrown unchecked.
        StringWriter sw = new StringWriter();
        try {
            object.render(sw);
            renderedArea.setText(sw.toString());
        } catch (IOException e) {
            Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    public Marshalled generate() throws MarshallingException {

        try {
            // The current instance is returned when there is one; otherwise a new object is made
            // from the selected factory and also becomes the current instance.
            if (object == null) {
                ObjectFactory factory = getFactory();
                if (object == null) {
                    object = (Marshalled)factory.newObject();
                }
            }

            return object;

        } catch (MarshallingException e) {
            // MarshallingException passes through unchanged, and any other failure, such as a bad
            // factory class name, is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * Creates a MarshalledObjectGenerator owned by the window of the given component.
     */
    public static MarshalledObjectGenerator create(Component parent) {

        MarshalledObjectGenerator mog;

        // The dialog is owned by the Frame or Dialog that contains the component; when there is no
        // such window, it is created with a null Frame owner.
        Window win = SwingUtilities.windowForComponent(parent);

        if (win instanceof Frame) {

            mog = new MarshalledObjectGenerator((Frame) win, null);

        } else if (win instanceof Dialog) {

            mog = new MarshalledObjectGenerator((Dialog) win, null);

        } else {

            mog = new MarshalledObjectGenerator((Frame) null, null);
        }

        return mog;
    }

    public static void main(String[] args) {

        JDialog.setDefaultLookAndFeelDecorated(true);

        try {
            if (args.length == 0) {
                System.out.println("arguments: repository_document_path");

                return;
            }

            // The argument is a repository path in the current session; a missing document is
            // created there, and an existing one is unmarshalled to give the initial object.
            RepositoryDocument doc = RepositoryController.getCurrentSession()
                    .getDocument(args[0]);

            Marshalled initial = null;

            if (doc == null) {
                // create anew
                doc = RepositoryController.getCurrentSession()
                        .createDocument(args[0]);
            } else {
                try {
                    initial = (Marshalled) UnmarshallFactory.newInstance()
                            .unmarshall(doc.getInputStream());
                } catch (MarshallingException e) {
                    // An unreadable existing document leaves the initial object null, so the
                    // generator dialog is shown instead of the direct editor.
                    Log.err(e);
                } catch (IOException e) {
                    Log.err(e);
                }
            }

            Marshalled result = null;

            // An existing object opens straight in its factory's default editor; otherwise the
            // generator dialog is used to make a new one.
            if (initial!=null) {
                
                ObjectFactory objectFactory = (ObjectFactory) initial.getObjectFactoryClass().newInstance();

                ObjectEditorDialog oed = ObjectEditorDialog.newObjectEditorDialog(
                        null,
                        objectFactory.newDefaultEditor(initial, new AbstractModifier(initial, null) {

                            public void onChange(Object data) {

                                this.root = data;
                            }

                            public void onSubmit() {
                            }

                            public void onCancel() {
                                root = null;
                            }
                        }));

                oed.setVisible(true);

                if (oed.isOk) {
                    result = (Marshalled) oed.getEditor().getModifier().getObject();
                }
            }
            else {
                MarshalledObjectGenerator mog = new MarshalledObjectGenerator((JFrame) null, initial);
                mog.setVisible(true);
                if (mog.isOk) {
                    result = mog.generate();
                }
            }

            // The document is written only when a result exists, that is when the user confirmed
            // with Ok, and then as UTF-8 with the stream closed afterwards.
            if (result != null) {

                OutputStream os = doc.getOutputStream();

                MarshallingUtils.marshallToStream(result, os,
                        "UTF-8");
                os.close();
            }

            // The process exits with status 0 even when nothing was written; after an exception
            // the error is only logged and exit is not called.
            System.exit(0);

        } catch (Exception e) {
            Log.err(e);
        }
    }
}
