/*
 * A modal dialog for editing how one activity is tied to roles and to a strategy under one
 * priority condition. On the left, a table lists the roles that the condition's owner role
 * supervises, with a checkbox column. The box state is read back from the security administrator
 * on every render, and each edit calls associateRole or dissociateRole at once. On the right, one
 * radio button per strategy calls setStrategy as soon as it is clicked. Changes take effect as
 * they are made, so Ok only hides the dialog. Failures during edits are logged and shown in a
 * message box.
 */
package com.ixnovia.security.ui;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public
class AssociationsDialog extends JDialog
{
    /**
     * The three context fields are read by every panel builder and listener, so init sets them
     * before any panel is built.
     */
    private SecuritySubject subject;
    private Activity activity;
    private PriorityCondition sc;
    private JTable roles;
    private ButtonGroup strategies;

    public AssociationsDialog(Dialog owner, SecuritySubject subject, PriorityCondition sc, Activity activity) throws HeadlessException, SecuritySubjectAdministratorException, NoSuchStateCondition
    {
        super(owner, "Activity vs. roles associations", true);

        // Checked exceptions from building the roles table pass through init to the caller of this
        // constructor.
        init(subject, sc, activity);

        setLocationRelativeTo(owner);
    }

    private void init(SecuritySubject subject, PriorityCondition sc, Activity activity) throws SecuritySubjectAdministratorException, NoSuchStateCondition
    {
        this.subject = subject;
        this.activity = activity;
        this.sc = sc;

        JPanel main = new JPanel(new BorderLayout());

        // The strategy panel wraps its own lookup failures in RuntimeException, while the roles
        // list lets its checked exceptions propagate.
        main.add(createRolesList(), BorderLayout.WEST);
        main.add(createStrategyPanel(), BorderLayout.EAST);
        main.add(createButtons(), BorderLayout.SOUTH);

        getContentPane().add(main);
        // Packing sizes the dialog from the preferred sizes, including the 200x200 roles scroller.
        pack();
    }

    private JPanel createStrategyPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        StateConditionStrategy curStrat = null;

        try
        {
            // The current strategy is fetched once. Later clicks change the administrator, not
            // this local value.
            curStrat = subject.getSecurityAdministrator().getStrategy(activity.getId(), sc.getAlias());
        }
        catch (SecuritySubjectAdministratorException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchStateCondition noSuchStateCondition)
        {
            throw new RuntimeException(noSuchStateCondition);
        }

        panel.add(new JLabel("DSCD strategy:"));

        strategies = new ButtonGroup();
        // Each strategy returned here gets exactly one radio button, in array order.
        StateConditionStrategy[] strats = StateConditionStrategy.getStrategies();

        for (int i = 0; i < strats.length; i++)
        {
            StateConditionStrategy strat = strats[i];
            StrategyButton radio = new StrategyButton(strat);

            strategies.add(radio);

            // The comparison is by reference, so a button is preselected only when the stored
            // strategy is the same instance as one in the array. If none matches, no button starts
            // selected.
            if (curStrat == strat)
                radio.setSelected(true);
            else
                radio.setSelected(false);

            // Clicking applies the strategy immediately. The button is recovered from the event
            // source, so one listener shape serves every button.
            radio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    StrategyButton sb = (StrategyButton)e.getSource();
                    StateConditionStrategy strat = sb.getStrategy();

                    try
                    {
                        subject.getSecurityAdministrator().setStrategy(activity.getId(), strat, sc.getAlias());
                    }
                    catch (Exception e1)
                    {
                        Log.err(e1);
                        JOptionPane.showMessageDialog(AssociationsDialog.this, e1.getMessage());
                    }
                }
            });

            panel.add(radio);
        }

        return panel;
    }

    private JComponent createRolesList() throws SecuritySubjectAdministratorException, NoSuchStateCondition
    {
        // The rows are the supervised roles of the owner role for this condition alias, fetched
        // with the argument true. The list is captured once, when the dialog is built.
        roles = new JTable(new RolesTableModel(subject.getSecurityAdministrator().getOwnerRole(sc.getAlias()).getSupervisedRoles(true)));
        roles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scroller = new JScrollPane(roles);
        scroller.setPreferredSize(new Dimension(200, 200));

        return scroller;
    }

    private JComponent createButtons()
    {
        JPanel panel = new JPanel(new FlowLayout());
        JButton btnOk = new JButton("Ok");

        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Closing only hides the dialog, because every edit has already been sent to the
                // administrator.
                AssociationsDialog.this.hide();
            }
        });

        panel.add(btnOk);
        JButton btnHelp = new JButton("Help");

        btnHelp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JOptionPane.showMessageDialog(AssociationsDialog.this, "TODO");
            }
        });

        panel.add(btnHelp);

        return panel;
    }

    /**
     * The table model holds the roles as rows and sends each column's behaviour to a
     * ColumnDataProvider by column index: column 0 is the name and column 1 is the enabled state.
     */
    private class RolesTableModel extends AbstractTableModel
    {
        Role[] roles;
        /**
         * These are the rows whose isSpecial is true, collected once in the constructor. Enabling
         * any role first removes all of these from the activity.
         */
        List specials = new ArrayList();

        /**
         * This instance initializer runs before the constructor body and passes this model to the
         * enabled provider, so that provider can map a row back to its Role.
         */
        private final ColumnDataProvider[] COLUMNS =
           {
              new NameColumnDataProvider(), new EnabledColumnDataProvider(this)
           };

        public RolesTableModel(Role[] roles)
        {
            this.roles = roles;

            for (int i = 0; i < roles.length; i++)
                if (roles[i].isSpecial())
                    specials.add(roles[i]);
        }

        public String getColumnName(int col)
        {
            return COLUMNS[col].getColumnName();
        }

        public int getRowCount()
        {
            return this.roles.length;
        }

        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        public Object getValueAt(int row, int col)
        {
            // The provider receives the Role for the row, not the row index.
            return COLUMNS[col].getValue(roles[row]);
        }

        public boolean isCellEditable(int row, int col)
        {
            return COLUMNS[col].isCellEditable(row);
        }

        public void setValueAt(Object value, int row, int col)
        {
            fireTableCellUpdated(row, col);
            // The provider performs the actual association change. For the enabled column it also
            // schedules a repaint, which refreshes every row.
            COLUMNS[col].setValue(value, row);
        }

        public Class getColumnClass(int col)
        {
            return COLUMNS[col].getColumnClass();
        }

        /**
         * This relies on column 0 returning the Role object itself, as NameColumnDataProvider
         * does.
         */
        public Role getRole(int row)
        {
            return (Role) getValueAt(row, 0);
        }
    }

    /**
     * The name column shows the Role object. JTable has no dedicated String renderer, so the text
     * comes from the role's toString.
     */
    private class NameColumnDataProvider implements ColumnDataProvider
    {
        public String getColumnName()
        {
            return "Role";
        }

        public Object getValue(Role role)
        {
            return role;
        }

        /**
         * Never called, because isCellEditable always returns false for this column.
         */
        public void setValue(Object value, int row)
        {
        }

        public boolean isCellEditable(int row)
        {
            return false;
        }

        public Class getColumnClass()
        {
            return String.class;
        }
    }

    /**
     * The enabled column reports whether a role is currently associated with the activity under
     * the condition, and it changes that association when edited.
     */
    private class EnabledColumnDataProvider implements ColumnDataProvider
    {
        RolesTableModel model;

        public EnabledColumnDataProvider(RolesTableModel model)
        {
            this.model = model;
        }

        public String getColumnName()
        {
            return "Enabled";
        }

        public Object getValue(Role role)
        {
            try
            {
                // The association set is fetched on every call, so each repaint queries the
                // administrator once per visible row.
                Set assocRoles = subject.getSecurityAdministrator().getRoles(activity.getId(), sc.getAlias());

                // Membership uses Role equals and hashCode. The autoboxed Boolean matches
                // getColumnClass, which lets JTable draw a checkbox.
                return assocRoles.contains(role);
            }
            catch (SecuritySubjectAdministratorException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchStateCondition noSuchStateCondition)
            {
                throw new RuntimeException(noSuchStateCondition);
            }
            catch (NoSuchActivityException e)
            {
                throw new RuntimeException(e);
            }
        }

        public void setValue(Object value, int row)
        {
            try
            {
                Role role = model.getRole(row);
                boolean val = ((Boolean) value).booleanValue();

                // Unchecking dissociates only this role. Checking first dissociates every special
                // role, then associates this one. For example, with specials A and B, checking C
                // removes A and B and then adds C. Checking a special role removes it and then
                // adds it again.
                if (!val)
                    subject.getSecurityAdministrator().dissociateRole(role, activity.getId(), sc.getAlias());
                else
                {
                    // Dissociate specials first if any
                    for (Iterator iterator = model.specials.iterator(); iterator.hasNext();)
                    {
                        Role srole = (Role) iterator.next();
                        subject.getSecurityAdministrator().dissociateRole(srole, activity.getId(), sc.getAlias());
                    }

                    // Associate the selected role
                    subject.getSecurityAdministrator().associateRole(role, activity.getId(), sc.getAlias());
                }
            }
            catch (Exception e)
            {
                // Any failure stops the sequence here. Calls that already succeeded, such as
                // dissociated specials, are not reverted, and no repaint is scheduled.
                Log.err(e);
                JOptionPane.showMessageDialog(AssociationsDialog.this, e.getMessage());
                return;
            }

            // The repaint is deferred to the event queue so that it runs after the current edit
            // completes. Every Enabled cell is then re-read, so specials that were removed show as
            // unchecked.
            Runnable update = new Runnable()
            {
                public void run()
                {
                    roles.updateUI();
                }
            };

            SwingUtilities.invokeLater(update);
        }

        public boolean isCellEditable(int row)
        {
            return true;
        }

        public Class getColumnClass()
        {
            return Boolean.class;
        }
    }

    /**
     * The radio button carries its strategy so the shared listener can recover it from the event
     * source. The label comes from the strategy's toString.
     */
    class StrategyButton extends JRadioButton
    {
        final StateConditionStrategy strategy;

        public StrategyButton(StateConditionStrategy strategy)
        {
            super(strategy.toString());
            this.strategy = strategy;
        }

        public StateConditionStrategy getStrategy()
        {
            return strategy;
        }
    }

    /**
     * Per-column behaviour for RolesTableModel. getValue receives the row's Role, while setValue
     * and isCellEditable receive the row index.
     */
    private interface ColumnDataProvider
    {
        String getColumnName();

        Object getValue(Role role);

        void setValue(Object value, int row);

        boolean isCellEditable(int row);

        Class getColumnClass();
    }
}
