/*
 * Builds a dialog whose content is drawn by an object editor for an Annotated object. The editor
 * comes from ObjectEditorFactory and is signed with a Swing contract for the default locale before
 * it renders into the content pane, after which the dialog is packed. A command-line entry point
 * unmarshalls a file, with an optional encoding, and checks that the result is Annotated.
 */
package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.metadata.objecteditor.ObjectEditorFactory;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContract;
import com.ixnovia.metadata.objecteditor.contracts.swing.SwingContractFactory;
import com.ixnovia.util.Log;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.FileInputStream;
import java.util.Locale;

import javax.swing.JDialog;

public class EditorDialog extends JDialog {

    public EditorDialog(Frame owner, Annotated object)
            throws HeadlessException, ObjectEditorException {

        super(owner, "Object Editor Dialog");

        ObjectEditorFactory oef = ObjectEditorFactory
                .newInstance();

        // The second argument is null, cast to Annotated so the call resolves to that overload.
        ObjectEditor oe = oef.newEditor(object,(Annotated)null);
        
        SwingContractFactory scf = new SwingContractFactory();
        
        SwingContract contract = scf.createContract(Locale.getDefault(),null);

        // The editor is signed before it renders, so render works against the Swing contract.
        oe.sign(contract);

        oe.render(getContentPane(),null);

        pack();
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: java "
                    + EditorDialog.class.getName() + " file [encoding]");
            return;
        }

        try {
            FileInputStream fis = new FileInputStream(args[0]);

            Object object;
            // A second argument is passed to unmarshall as the character encoding; otherwise the
            // one-argument form is used.
            if (args.length > 1) {
                object = UnmarshallFactory.newInstance().unmarshall(
                        fis, args[1]);
            } else {
                object = UnmarshallFactory.newInstance()
                        .unmarshall(fis);
            }

            if (!(object instanceof Annotated)) {
                throw new IllegalArgumentException("The unmarshalled object is not an "+Annotated.class.getName()+" instance.");
            }
        } catch (Exception e) {
            // Errors, including a missing file and the non-Annotated check, are only logged.
            Log.err(e);
        }
    }
}
