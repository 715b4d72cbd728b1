/*
 * Modal dialog that shows the tasks of one controller and set of credentials in a TasksTable, with
 * Refresh and Ok buttons under it. Its constructors are private, so createDialog, which picks a
 * Frame or Dialog owner, is the only way to build one.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class TasksDialog extends JDialog {

    /**
     * Package-private so the Refresh listener can reach the table's model.
     */
    TasksTable table;

    /**
     * The third super argument, true, makes the dialog modal; while it is shown, input to its
     * owner window is blocked.
     */
    private TasksDialog(Frame owner, TaskController tc, UserCredentials uc) {
        super(owner, "Tasks Center v0.9", true);

        init(tc, uc);
    }

    private TasksDialog(Dialog owner, TaskController tc, UserCredentials uc) {
        super(owner, "Tasks Center v0.9", true);

        init(tc, uc);
    }

    /**
     * The table's scroll pane goes in the NORTH area with a preferred size of 640x200, and the
     * buttons go SOUTH; pack then sizes the window to these preferred sizes.
     */
    private void init(TaskController tc, UserCredentials uc) {

        table = new TasksTable(tc, uc);
        getContentPane().setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(640,200));
        getContentPane().add(sp, BorderLayout.NORTH);

        getContentPane().add(prepareButtons(), BorderLayout.SOUTH);

        pack();
    }

    JPanel prepareButtons() {
        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog without disposing it, so the same instance can be shown
                // again.
                setVisible(false);
            }
        });

        JButton btnRefresh = new JButton("Refresh");
        // Refresh assumes the table's model is still the TasksTableModel set up by the TasksTable
        // constructor; any other model fails the cast.
        btnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((TasksTableModel)table.getModel()).refresh();
            }
        });

        JPanel panel = new JPanel();
        // Right-aligned, with Refresh added before Ok so it sits to the left of Ok.
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(btnRefresh);
        panel.add(btnOk);

        return panel;
    }

    /**
     * A null owner gives an ownerless dialog. A Frame or Dialog owner is used as is, any other
     * component gives its window. A window that is neither a Frame nor a Dialog, or a component
     * that is not in any window, is rejected with IllegalArgumentException.
     */
    public static TasksDialog createDialog(Component owner, TaskController tc, UserCredentials uc) {
        if (owner == null) {
            return new TasksDialog((Frame)null, tc, uc);
        }

        // windowForComponent yields null for a component not placed in a window; null fails both
        // instanceof tests below and reaches the exception.
        Window w = (owner instanceof Window) ? (Window)owner : SwingUtilities.windowForComponent(owner);
        if (w instanceof Frame) {
            return new TasksDialog((Frame)w, tc, uc);
        } else
        if (w instanceof Dialog) {
            return new TasksDialog((Dialog)w, tc, uc);
        }

        throw new IllegalArgumentException("Cannot get a window for the component.");
    }
}
