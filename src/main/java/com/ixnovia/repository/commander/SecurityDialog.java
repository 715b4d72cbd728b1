/*
 * Shows a modal dialog for editing which roles are linked to each activity of a security subject.
 * The left table lists the subject's activities. The right table lists the roles supervised by the
 * subject's owner role, with an Enabled checkbox column. Selecting an activity (TablesMediator)
 * stores it in the roles model, and each Enabled cell is then computed by asking the subject's
 * security administrator for that activity's roles. Ticking or clearing a box calls the
 * administrator at once, so Ok and Cancel only set the public ok flag and hide the dialog.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchStateCondition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SecurityDialog extends JDialog
{
    /**
     * Source of the activities, the owner role and the security administrator; init assigns it
     * before building the tables, which read it.
     */
    private SecuritySubject subject;
    private JTable          activities;
    private JTable          roles;
    /**
     * Ok sets this true and Cancel sets it false; callers read it after the modal show returns.
     * Closing the window any other way leaves it unchanged.
     */
    public boolean          ok;

    public SecurityDialog(Dialog owner, SecuritySubject subject) throws HeadlessException
    {
        // Modal, so showing the dialog blocks the caller until one of the buttons hides it.
        super(owner, true);
        init(subject);
    }

    public SecurityDialog(Frame owner, SecuritySubject subject) throws HeadlessException
    {
        super(owner, true);
        init(subject);
    }

    /**
     * The subject field must be assigned before createActivityList and createRolesList run, since
     * both build their table models from it.
     */
    private void init(SecuritySubject subject)
    {
        this.setTitle("Security settings");
        this.subject = subject;
        JPanel main = new JPanel(new BorderLayout());
        main.add(createActivityList(), BorderLayout.WEST);
        main.add(createRolesList(), BorderLayout.EAST);
        main.add(createButtons(), BorderLayout.SOUTH);

        this.getContentPane().add(main);
        pack();
    }

    /**
     * Uses the window holding c as the owner and picks the constructor that matches its type, so
     * the dialog stays modal over that window.
     */
    public static SecurityDialog createDialog(Component c, SecuritySubject subject)
    {
        Window w = SwingUtilities.windowForComponent(c);
        if (w instanceof Dialog)
        {
            return new SecurityDialog((Dialog) w, subject);
        } else
        {
            return new SecurityDialog((Frame) w, subject);
        }
    }

    private JComponent createActivityList()
    {
        // The model takes a snapshot of the subject's activity set into an array, so later changes
        // to the set do not show in the table.
        activities = new JTable(new ActivitiesTableModel(subject.getActivities()));
        activities.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The mediator links this table's selection to the roles table.
        activities.getSelectionModel().addListSelectionListener(new TablesMediator());
        JScrollPane scroller = new JScrollPane(activities);
        scroller.setPreferredSize(new Dimension(200, 200));
        return scroller;
    }

    private JComponent createRolesList()
    {
        roles = new JTable(new RolesTableModel(subject.getOwnerRole().getSupervisedRoles(true)));
        roles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroller = new JScrollPane(roles);
        scroller.setPreferredSize(new Dimension(200, 200));
        return scroller;
    }


    /**
     * Neither button applies anything; role changes were already written as each checkbox changed.
     */
    private JComponent createButtons()
    {
        JPanel panel = new JPanel(new FlowLayout());
        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok = true;
                SecurityDialog.this.hide();
            }
        });
        panel.add(btnOk);

        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok = false;
                SecurityDialog.this.hide();
            }
        });
        panel.add(btnCancel);
        return panel;
    }

    /**
     * A read-only, one-column model: row i shows activities[i], and the String column class makes
     * the default renderer display the activity's toString.
     */
    private class ActivitiesTableModel extends AbstractTableModel
    {

        private Activity[] activities;


        public ActivitiesTableModel(Set activities)
        {
            // The array is sized to the set and filled in the set's iteration order, which fixes
            // the row order.
            this.activities = new Activity[activities.size()];
            activities.toArray(this.activities);
        }

        public String getColumnName(int col)
        {
            return "Activity";
        }

        public int getRowCount()
        {
            return activities.length;
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int row, int col)
        {
            return activities[row];
        }

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        /**
         * Stores nothing and only fires an update; because isCellEditable is false, the table's
         * editor never reaches it.
         */
        public void setValueAt(Object value, int row, int col)
        {
            fireTableCellUpdated(row, col);
        }

        public Class getColumnClass(int col)
        {
            return String.class;
        }

    }

    /**
     * A strategy for one column of RolesTableModel; a column's index is its position in COLUMNS.
     */
    private interface ColumnDataProvider
    {
        String getColumnName();

        Object getValue(Role role);

        void setValue(Object value, int row);

        boolean isCellEditable(int row);

        Class getColumnClass();

    }


    private class RolesTableModel extends AbstractTableModel
    {
        Role[] roles;
        /**
         * Roles flagged isSpecial, gathered once in the constructor; enabling any role first
         * dissociates all of these from the selected activity.
         */
        List specials = new ArrayList();


        /**
         * The activity chosen in the left table; it stays null until the first selection, and
         * while null the Enabled column shows false and edits are refused.
         */
        Activity activity;

        public void setActivity(Activity activity)
        {
            this.activity = activity;

        }

        public Activity getActivity()
        {
            return this.activity;
        }

        /**
         * Column 0 shows the role and column 1 its Enabled state. getRole relies on column 0
         * returning the Role object itself.
         */
        private final ColumnDataProvider[] COLUMNS = {
                new NameColumnDataProvider(),
                new EnabledColumnDataProvider(this)};


        public RolesTableModel(Role[] roles)
        {
            this.roles = roles;
            for (int i = 0; i < roles.length; i++)
            {
                if(roles[i].isSpecial())
                {
                    specials.add(roles[i]);
                }

            }

        }

        public String getColumnName(int col)
        {
            return COLUMNS[col].getColumnName();
        }

        public int getRowCount()
        {
            return roles.length;
        }

        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        /**
         * Each cell is computed on demand from the provider and the row's Role; nothing is cached.
         */
        public Object getValueAt(int row, int col)
        {
            return COLUMNS[col].getValue(roles[row]);
        }

        public boolean isCellEditable(int row, int col)
        {
            return COLUMNS[col].isCellEditable(row);
        }

        public void setValueAt(Object value, int row, int col)
        {
            // The change event fires before the provider writes, and the provider also schedules
            // its own repaint once the write is done.
            fireTableCellUpdated(row, col);
            COLUMNS[col].setValue(value, row);
        }

        public Class getColumnClass(int col)
        {
            return COLUMNS[col].getColumnClass();
        }

        /**
         * Works because NameColumnDataProvider returns the Role unchanged, so the cast holds.
         */
        public Role getRole(int row)
        {
            return (Role) getValueAt(row, 0);
        }
    }


    private class NameColumnDataProvider implements ColumnDataProvider
    {

        public String getColumnName()
        {
            return "Role";
        }

        /**
         * Returns the Role itself; the String column class makes the default renderer show its
         * toString.
         */
        public Object getValue(Role role)
        {
            return role;
        }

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

        /**
         * Asks the administrator again on every call, so each repaint of each cell performs a
         * lookup. The three checked exceptions are rethrown unchecked. Example: if activity A has
         * roles {R1, R2}, R2's row shows true and R3's row shows false.
         */
        public Object getValue(Role role)
        {
            try
            {
                if(model.getActivity()==null)
                {
                    return new Boolean(false);
                }
                Set assocRoles = subject.getSecurityAdministrator().getRoles(model.getActivity().getId(), null);
                return assocRoles.contains(role)?true:false;
            } catch (SecuritySubjectAdministratorException e)
            {
                throw new RuntimeException(e);
            } catch (NoSuchStateCondition e)
            {
                throw new RuntimeException(e);
            } catch (NoSuchActivityException e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Writes straight through the administrator. Example: ticking role R for activity A first
         * dissociates every special role from A, then associates R; if R is itself special, it
         * ends up the only special role on A. Clearing the box dissociates only R.
         */
        public void setValue(Object value, int row)

        {
            try
            {
                Activity activity = model.getActivity();
                if(activity == null)
                {
                    // With no activity selected, only a message is shown and nothing is changed.
                    JOptionPane.showMessageDialog(SecurityDialog.this, "Select an activity first.");
                    return ;
                }
                Role role = model.getRole(row);
                // The value must be a Boolean, which the Boolean column class makes the checkbox
                // editor supply.
                boolean val = ((Boolean)value).booleanValue();
                if(!val)
                {
                    subject.getSecurityAdministrator().dissociateRole(role, model.getActivity().getId(), null);
                } else
                {
                    // First remove all special roles

                    for(Iterator iterator = model.specials.iterator() ; iterator.hasNext() ;)
                    {
                        Role srole = (Role) iterator.next();
                        subject.getSecurityAdministrator().dissociateRole(srole, activity.getId(), null);
                    }
                    subject.getSecurityAdministrator().associateRole(role, model.getActivity().getId(), null);
                }
                // Repainting later makes every Enabled cell query again, because removing special
                // roles can change rows other than the edited one.
                Runnable update = new Runnable()
                {
                    public void run()
                    {
                        roles.updateUI();
                    }
                };
                SwingUtilities.invokeLater(update);
            } catch (SecuritySubjectAdministratorException e)
            {
                throw new RuntimeException(e);
            } catch (NoSuchActivityException e)
            {
                throw new RuntimeException(e);
            } catch (NoSuchStateCondition noSuchStateCondition)
            {
                throw new RuntimeException(noSuchStateCondition);
            }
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


    private class TablesMediator implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Skips the intermediate events fired while a selection is still being dragged.
            if (e.getValueIsAdjusting())
            {
                return;
            }
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            // An empty selection leaves the previously chosen activity in the roles model.
            if (!lsm.isSelectionEmpty())
            {
                // Single-selection mode makes the minimum index the one selected row.
                int selectedRow = lsm.getMinSelectionIndex();
                Activity activity = (Activity) activities.getModel().getValueAt(selectedRow, 0);
                RolesTableModel rtm = (RolesTableModel) roles.getModel();
                rtm.setActivity(activity);
                // Repaints the roles table so the Enabled column is recomputed for the new
                // activity.
                roles.updateUI();
            }
        }


    }

}
