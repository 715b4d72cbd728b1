/*
 * Modal dialog that collects the settings for copying a repository document: a target name, one of
 * three copy modes, and annotation namespace filters. There is one filter for the document and,
 * when the source is a folder, a second one for its children. A caller obtains the dialog through
 * createDialog, makes it visible, and after it closes reads ok and the getters. The radio buttons
 * and filter buttons update fields as the user acts. Ok and Cancel only set ok and hide the
 * dialog, so the getters return whatever was chosen last.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CopyDialog extends JDialog {
    private JTextField docName;

    /**
     * The constructor is private, so only the three constants exist and callers can compare modes
     * by identity. toString supplies the radio button labels.
     */
    public static class CopyMode {
        private String name;

        private CopyMode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public static final CopyMode COPY_DOCUMENT = new CopyMode("Copy document");
        public static final CopyMode COPY_LOCAL_LINK = new CopyMode("Copy local link");
        public static final CopyMode COPY_GLOBAL_LINK = new CopyMode("Copy global link");
    }

    /**
     * Must match the radio button that createRadioButtons selects first, since this field changes
     * only when a button is clicked.
     */
    private CopyMode copyMode = CopyMode.COPY_DOCUMENT;

    /**
     * Both filters start as AllFilter and are replaced only when the matching selection dialog
     * reports ok.
     */
    private RepositoryUtils.NamespaceFilter nss = new RepositoryUtils.AllFilter();
    private RepositoryUtils.NamespaceFilter ch_nss = new RepositoryUtils.AllFilter();

    private AbstractAnnotationSelectionDialog annotDlg, childrenAnnotDlg;

    /**
     * The caller reads this after the modal dialog returns. Closing the window by other means
     * leaves it at its last value, which is false unless Ok was pressed earlier.
     */
    public boolean ok;

    public CopyDialog(Frame owner, String title, String message, boolean readOnly, RepositoryDocument doc) throws HeadlessException {
        super(owner, true);
        this.setLocationRelativeTo(owner);
        init(title, message, readOnly, doc);
    }

    public CopyDialog(Dialog owner, String title, String message, boolean readOnly, RepositoryDocument doc) throws HeadlessException {
        super(owner, true);
        this.setLocationRelativeTo(owner);
        init(title, message, readOnly, doc);
    }

    private void init(String title, String message, boolean readOnly, RepositoryDocument doc) {
        // With a document, the selection dialog is built for that document; without one, a general
        // dialog is built over the given namespace list.
        if (doc!=null) {
            annotDlg = new AnnotationSelectionDialog(this, true, doc);
        } else {
            annotDlg = new GeneralAnnotationSelectionDialog(this, new String[]{"com.ixnovia.repository.security"});
        }
        // Only folders get a second filter that applies to their children. When childrenAnnotDlg is null,
        // the children button is never created.
        if (doc instanceof RepositoryFolder) {
            childrenAnnotDlg = new GeneralAnnotationSelectionDialog(this, new String[]{"com.ixnovia.repository.security"});
        }

        setTitle(title);

        JPanel main = new JPanel(new BorderLayout());
        main.add(createInputBoxPanel(message, readOnly, doc), BorderLayout.NORTH);
        main.add(createRadioButtons(), BorderLayout.CENTER);
        main.add(createButtons(), BorderLayout.SOUTH);

        getContentPane().add(main);

        pack();
    }

    /**
     * Picks the constructor from the window that contains c. A Dialog ancestor becomes the owner
     * as a Dialog, and anything else is cast to Frame. A null window therefore gives a null owner,
     * which JDialog accepts, while a window that is neither Dialog nor Frame throws
     * ClassCastException.
     */
    public static CopyDialog createDialog(Component c, String title, String message, boolean readOnly, RepositoryDocument doc) {
        Window w;
        w = SwingUtilities.windowForComponent(c);
        if (w instanceof Dialog)
            return new CopyDialog((Dialog)w, title, message, readOnly, doc);
        else
            return new CopyDialog((Frame)w, title, message, readOnly, doc);
    }

    /**
     * The field starts with the document's name, or empty when there is no document.
     * GridLayout(2,2) with two components uses its nonzero row count, giving (2+2-1)/2 = 1 column,
     * so the label sits above the field.
     */
    private JPanel createInputBoxPanel(String message, boolean readOnly, RepositoryDocument doc) {
        String textFieldValue = doc!=null ? doc.getName() : "";

        // prepare panel with input boxes
        final JPanel inputBoxes = new JPanel(new GridLayout(2,2));

        // document name label and text box
        inputBoxes.add(new JLabel(message));
        docName = new JTextField(textFieldValue);
        // Even when read-only, the field's prefilled name is still returned by getDocumentName.
        if (readOnly)
            docName.setEditable(false);
        inputBoxes.add(docName);

        return inputBoxes;
    }

    private JPanel createButtons() {
        // prepare buttons panel
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.CENTER);
        JPanel buttons = new JPanel(layout);

        final JButton annotSelBtn = new JButton("Annotations");
        // Keeps the previous filter when the selection dialog is not confirmed, so cancelling it
        // does not reset an earlier choice.
        annotSelBtn.addActionListener(new ContextGroupAction() {

            protected void actionPerformedInternal(ActionEvent e) {
                annotDlg.setVisible(true);
                if (annotDlg.isOk()) {
                    nss = annotDlg.getNamespaceFilter();
                }
            }
        });
        buttons.add(annotSelBtn);

        // Only folder sources get this button, because only for them does init create
        // childrenAnnotDlg. Otherwise getChildrenNamespaceFilter keeps returning AllFilter.
        if (childrenAnnotDlg!=null) {
            final JButton childAnnotSelBtn = new JButton("Children annotations");
            childAnnotSelBtn.addActionListener(new ContextGroupAction() {

                protected void actionPerformedInternal(ActionEvent e) {
                    childrenAnnotDlg.setVisible(true);
                    if (childrenAnnotDlg.isOk()) {
                        ch_nss = childrenAnnotDlg.getNamespaceFilter();
                    }
                }
            });
            buttons.add(childAnnotSelBtn);
        }

        // Ok button
        final JButton okBtn = new JButton("Ok");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // hide() is the older form of setVisible(false). For this modal dialog it ends the
                // caller's setVisible(true) call, after which the caller reads ok.
                ok = true;
                hide();
            }
        });
        buttons.add(okBtn);
        // Pressing Enter triggers Ok.
        this.getRootPane().setDefaultButton(okBtn);

        // cancel button
        final JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = false;
                hide();
            }
        });
        buttons.add(cancelBtn);

        return buttons;
    }

    private JPanel createRadioButtons() {
        FlowLayout layout = new FlowLayout();
        layout.setAlignment(FlowLayout.CENTER);
        JPanel buttons = new JPanel(layout);
        // The group keeps exactly one mode selected, and each listener writes copyMode when its
        // button is clicked.
        ButtonGroup group = new ButtonGroup();

        JRadioButton copyDocBtn = new JRadioButton(CopyMode.COPY_DOCUMENT.toString());
        copyDocBtn.setSelected(true);
        copyDocBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyMode = CopyMode.COPY_DOCUMENT;
            }
        });
        group.add(copyDocBtn);
        buttons.add(copyDocBtn);

        JRadioButton copyLocLinkBtn = new JRadioButton(CopyMode.COPY_LOCAL_LINK.toString());
        copyLocLinkBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyMode = CopyMode.COPY_LOCAL_LINK;
            }
        });
        group.add(copyLocLinkBtn);
        buttons.add(copyLocLinkBtn);

        JRadioButton copyGlobLinkBtn = new JRadioButton(CopyMode.COPY_GLOBAL_LINK.toString());
        copyGlobLinkBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyMode = CopyMode.COPY_GLOBAL_LINK;
            }
        });
        group.add(copyGlobLinkBtn);
        buttons.add(copyGlobLinkBtn);

        return buttons;
    }

    /**
     * Returns the field's current text, which may be empty or the unchanged prefilled name;
     * nothing is validated here.
     */
    public String getDocumentName() {
        return docName.getText();
    }

    public CopyMode getCopyMode() {
        return copyMode;
    }

    public RepositoryUtils.NamespaceFilter getNamespaceFilter() {
        return nss;
    }

    public RepositoryUtils.NamespaceFilter getChildrenNamespaceFilter() {
        return ch_nss;
    }
}
