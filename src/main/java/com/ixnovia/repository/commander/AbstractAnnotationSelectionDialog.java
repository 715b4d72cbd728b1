/*
 * Abstract Swing dialog base, owned by a frame or another dialog, whose subclasses supply a
 * RepositoryUtils.NamespaceFilter and an isOk flag.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

public abstract class AbstractAnnotationSelectionDialog extends JDialog
{

    /**
     * Both constructors only forward to JDialog, which throws HeadlessException in a headless
     * environment.
     */
    protected AbstractAnnotationSelectionDialog(Frame owner, String title, boolean modal) throws HeadlessException
    {
        super(owner, title, modal);
    }

    protected AbstractAnnotationSelectionDialog(Dialog owner, String title, boolean modal) throws HeadlessException
    {
        super(owner, title, modal);
    }

    public abstract RepositoryUtils.NamespaceFilter getNamespaceFilter();

    public abstract boolean isOk();
}
