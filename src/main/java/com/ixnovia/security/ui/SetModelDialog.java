/*
 * Shows the model ids of the subject's container administrator in a single-selection list and, on
 * Ok, makes the chosen id the subject's machine model through its machine administrator. The
 * constructor builds the list before the buttons, and the Ok listener reads the models field, so
 * that field is set before any click can reach it.
 */
package com.ixnovia.security.ui;

import com.ixnovia.security.SecuritySubject;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog for choosing one of the registered state machine models and setting it as the
 * model of a security subject.
 */
public class SetModelDialog extends JDialog
{
    JList models;
    SecuritySubject ssubj;

    public SetModelDialog(Dialog owner, SecuritySubject ssubj) throws HeadlessException
    {
        // The true argument makes the dialog modal, so setVisible(true) blocks its caller until Ok
        // or Cancel hides it.
        super(owner, "Select state machine model", true);

        this.ssubj = ssubj;

        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(prepareControls(), BorderLayout.CENTER);
        pane.add(prepareButtons(), BorderLayout.EAST);

        pack();

        setLocationRelativeTo(owner);
    }

    private JScrollPane prepareControls()
    {
        // The same container administrator setMachineModel loads the chosen model from.
        models = new JList(ssubj.getMachineSession().getMachineContainerAdministrator().getModels());
        models.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane sp = new JScrollPane(models);
        // A fixed preferred size lets pack give the list a usable area even when there are few or
        // no models.
        sp.setPreferredSize(new Dimension(250, 200));
        return sp;
    }

    private JPanel prepareButtons()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // getSelectedValue gives null when nothing is chosen, which keeps the dialog open
                // with a prompt.
                String id = (String)models.getSelectedValue();

                if (id == null)
                {
                    JOptionPane.showMessageDialog(SetModelDialog.this, "Select model first!");
                    return;
                }

                try
                {
                    ssubj.getMachineAdministrator().setMachineModel(id);
                }
                catch (Exception e1)
                {
                    // A failure is logged and shown to the user, and the dialog then closes below
                    // just as it does after success.
                    Log.err(e1);
                    JOptionPane.showMessageDialog(SetModelDialog.this, e1.getMessage());
                }

                setVisible(false);
            }
        });

        panel.add(btnOk);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides the dialog without changing the subject's model, and hiding rather than
                // disposing leaves the dialog able to be shown again.
                setVisible(false);
            }
        });

        panel.add(btnCancel);

        return panel;
    }
}
