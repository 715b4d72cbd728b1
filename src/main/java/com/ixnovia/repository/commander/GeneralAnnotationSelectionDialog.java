/*
 * Puts the namespace selection panel above an Ok and Cancel button row. The panel's list starts
 * with the given namespaces. After the dialog is hidden, the caller checks isOk and then asks for
 * the filter, which the panel builds from its chosen radio button and the list as it stands.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog that allows selection of {@link com.ixnovia.metadata.Annotated}
 * namespaces from a preset group. Creates a {@link com.ixnovia.repository.util.RepositoryUtils.NamespaceFilter}
 * object to reflect the user's choice. 
 *
 * @see AnnotationSelectionDialog
 * @see com.ixnovia.repository.util.RepositoryUtils.NamespaceFilter
 */

public class GeneralAnnotationSelectionDialog extends AbstractAnnotationSelectionDialog {
    /**
     * Holds the list, buttons and radio choice; init creates it once per dialog.
     */
    private GeneralAnnotationSelection nssPanel;
    /**
     * Only the Ok button sets this to true; Cancel leaves it as it is, so it starts false and
     * stays false unless Ok is pressed.
     */
    private boolean isOk;

    public GeneralAnnotationSelectionDialog(Frame owner, String[] initialNamespaces) throws HeadlessException {
        super(owner, "Select annotation namespaces", true);
        init(initialNamespaces);
        setLocationRelativeTo(owner);
    }

    public GeneralAnnotationSelectionDialog(Dialog owner, String[] initialNamespaces) throws HeadlessException {
        super(owner, "Select annotation namespaces", true);
        init(initialNamespaces);
        setLocationRelativeTo(owner);
    }

    /**
     * Both constructors run this after the superclass call. The panel goes NORTH and the buttons
     * CENTER, and pack sizes the dialog before it is placed relative to the owner.
     */
    private void init(String[] initialNamespaces) {
        getContentPane().setLayout(new BorderLayout());
        nssPanel = new GeneralAnnotationSelection(initialNamespaces);
        getContentPane().add(nssPanel.getMain(), BorderLayout.NORTH);
        getContentPane().add(createButtons(), BorderLayout.CENTER);
        pack();
    }

    private JPanel createButtons() {
        JPanel panel = new JPanel(new FlowLayout());
        JButton okBtn = new JButton("Ok");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                isOk = true;
                setVisible(false);
            }
        });
        panel.add(okBtn);
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        panel.add(cancelBtn);
        return panel;
    }

    /**
     * A null component selects the Frame constructor with a null owner. Otherwise the owner is the
     * enclosing window, passed as a Frame when it is one and as a Dialog in every other case.
     */
    public static GeneralAnnotationSelectionDialog createDialog(Component comp, String[] initialNamespaces) {
        if (comp == null) {
            return new GeneralAnnotationSelectionDialog((Frame) comp, initialNamespaces);
        }
        Window w = SwingUtilities.windowForComponent(comp);
        if (w instanceof Frame) {
            return new GeneralAnnotationSelectionDialog((Frame) w, initialNamespaces);
        }
        return new GeneralAnnotationSelectionDialog((Dialog) w, initialNamespaces);
    }

    public boolean isOk() {
        return isOk;
    }

    /**
     * Reads the panel's current state whether or not Ok was pressed, so callers check isOk first.
     */
    public RepositoryUtils.NamespaceFilter getNamespaceFilter() {
        return nssPanel.getNamespaceFilter();
    }
}
