/*
 * Lets the user pick namespaces from the annotations of an Annotated object. An
 * AnnotationSelection component sits above Ok and Cancel buttons. Callers build the dialog with
 * createDialog, which picks the owner window of a component. Once the dialog is hidden, isOk tells
 * whether Ok was pressed, and getNamespaces or getNamespaceFilter read what is selected at that
 * moment.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.metadata.Annotated;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.swing.ContextGroupAction;
import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AnnotationSelectionDialog extends AbstractAnnotationSelectionDialog
{
    private AnnotationSelection list;
    /**
     * Starts false, and only the Ok button sets it. Nothing resets it, so a dialog shown again
     * after Ok still reports true.
     */
    private boolean isOk = false;

    public AnnotationSelectionDialog(Frame owner, boolean modal, Annotated annotated) throws HeadlessException
    {
        // The title comes from a static helper because no instance method may run inside the super
        // call.
        super(owner, constructTitle(annotated), modal);
        init(annotated);
        // Runs after init, whose pack gives the dialog its final size, so the position is computed
        // from that size.
        setLocationRelativeTo(owner);
    }

    public AnnotationSelectionDialog(Dialog owner, boolean modal, Annotated annotated) throws HeadlessException
    {
        super(owner, constructTitle(annotated), modal);
        init(annotated);
        setLocationRelativeTo(owner);
    }

    private static String constructTitle(Annotated annotated)
    {
        // For a RepositoryDocument with path /docs/a.xml the title reads "Annotation list for
        // /docs/a.xml"; any other Annotated gets the plain title.
        if (annotated instanceof RepositoryDocument)
        {
            return "Annotation list for " + ((RepositoryDocument) annotated).getPath();
        }
        return "Annotation list";
    }

    private void init(Annotated annotated)
    {
        list = new AnnotationSelection(annotated);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(list.main, BorderLayout.NORTH);
        getContentPane().add(prepareButtons(), BorderLayout.CENTER);
        pack();
    }

    private JPanel prepareButtons()
    {
        JPanel p = new JPanel(new FlowLayout());
        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ContextGroupAction()
        {

            protected void actionPerformedInternal(ActionEvent e)
            {
                isOk = true;
                // Both buttons only hide the dialog, so the caller can still read isOk and the
                // selection afterwards.
                AnnotationSelectionDialog.this.setVisible(false);
            }
        });
        p.add(btnOk);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ContextGroupAction()
        {
            protected void actionPerformedInternal(ActionEvent e)
            {
                AnnotationSelectionDialog.this.setVisible(false);
            }

        });
        p.add(btnCancel);
        return p;
    }

    public static AnnotationSelectionDialog createDialog(Component c, Annotated a)
    {
        return createDialog(c, a, false);
    }

    public static AnnotationSelectionDialog createDialog(Component c, Annotated a, boolean modal)
    {
        // The owner window's type picks the constructor: a Dialog goes to the Dialog constructor,
        // and anything else is cast to Frame.
        Window w = SwingUtilities.windowForComponent(c);
        if (w instanceof Dialog)
        {
            return new AnnotationSelectionDialog((Dialog) w, modal, a);
        }
        return new AnnotationSelectionDialog((Frame) w, modal, a);
    }

    /**
     * 
     * @return stored Annotated
     */
    public Annotated getAnnotated()
    {
        return list.getAnnotated();
    }

    public RepositoryUtils.NamespaceFilter getNamespaceFilter()
    {
        // Builds a new filter from the selection as it stands at call time.
        return new RepositoryUtils.PositiveSelectionFilter(list.getSelected());
    }

    public String[] getNamespaces()
    {
        return list.getSelected();
    }

    /**
     * @return the isOk
     */
    public boolean isOk()
    {
        return isOk;
    }
}
