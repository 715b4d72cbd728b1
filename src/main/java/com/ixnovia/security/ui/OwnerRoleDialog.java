/*
 * A modal dialog that lists the roles supervised by the session identity's own role and lets the
 * user pick one as owner role for a single priority condition. On Ok, the selected role is passed
 * to setOwnerRole with the condition's alias through the subject's security administrator. If
 * nothing is selected, a message is shown and the dialog stays open. After an attempt, the dialog
 * hides whether or not it succeeded. Cancel only hides the dialog and changes nothing.
 */
package com.ixnovia.security.ui;

import com.ixnovia.model.PriorityCondition;
import com.ixnovia.security.Identity;
import com.ixnovia.security.Role;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OwnerRoleDialog extends JDialog
{
    /**
     * The list model holds Role objects, so the Ok handler casts the selected value back to Role.
     */
    JList roles;
    SecuritySubject ssubj;
    PriorityCondition sc;

    public OwnerRoleDialog(Dialog owner, PriorityCondition sc, SecuritySubject ssubj) throws HeadlessException
    {
        super(owner, "Select owner role", true);

        this.ssubj = ssubj;
        this.sc = sc;

        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(prepareControls(), BorderLayout.WEST);
        pane.add(prepareButtons(), BorderLayout.EAST);

        pack();

        setLocationRelativeTo(owner);
    }

    private JPanel prepareControls()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout());

        JLabel label = new JLabel("Roles:");
        panel.add(label);

        Identity identity = ssubj.getSecuritySession().getIdentity();

        // Candidates come from the identity's role with the argument false, not from the
        // condition's current owner role.
        roles = new JList(identity.getRole().getSupervisedRoles(false));

        JScrollPane sp = new JScrollPane(roles);
        sp.setPreferredSize(new Dimension(150, 200));

        panel.add(sp);

        return panel;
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
                Role role = (Role)roles.getSelectedValue();

                // getSelectedValue returns null when no row is selected. Returning early keeps the
                // dialog open for another try.
                if (role == null)
                {
                    JOptionPane.showMessageDialog(OwnerRoleDialog.this, "Select role first!");
                    return;
                }

                try
                {
                    ssubj.getSecurityAdministrator().setOwnerRole(role, sc.getAlias());
                }
                catch (Exception e1)
                {
                    // A failed update is logged and reported but not retried.
                    Log.err(e1);
                    JOptionPane.showMessageDialog(OwnerRoleDialog.this, e1.getMessage());
                }

                // The dialog hides even after an error, once the user has dismissed the message.
                setVisible(false);
            }
        });

        panel.add(btnOk);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        panel.add(btnCancel);

        return panel;
    }
}
