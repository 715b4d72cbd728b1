/*
 * Builds a read-only Swing grid for a security subject. It has one row for each of the subject's
 * activities that the ActivityFilter accepts and one column for each condition of the subject's
 * security administrator, and each cell shows whether that activity is enabled under that
 * condition. The constructor fixes the rows, then fills the custom column model, then creates a
 * TableCell per position; that order matters because each TableCell looks up its condition in the
 * column model. Every TableCell registers with the shared EventMediator and refreshes its flag on
 * a dirty notice, so unregisterListeners must be called when the model is dropped.
 */
package com.ixnovia.security.ui;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateCondition;
import com.ixnovia.model.StateConditionException;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.statemachine.NoSuchStateCondition;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SecuritySubjectTableModel extends AbstractTableModel {
    /**
     * Shared by every model and every CellRenderer; both icons are loaded once from the classpath
     * by the static block below.
     */
    static ImageIcon enabledIcon = null;
    static ImageIcon disabledIcon = null;

    static {
        SecuritySubjectTableModel.enabledIcon = new ImageIcon(SecuritySubjectTableModel.class.getClassLoader()
                .getResource("com/ixnovia/repository/commander/picts/enabled.gif"));
        SecuritySubjectTableModel.disabledIcon = new ImageIcon(SecuritySubjectTableModel.class.getClassLoader()
                .getResource("com/ixnovia/repository/commander/picts/disabled.gif"));
    }

    private SecuritySubject ssubj;
    /**
     * Rows in display order; row i of cells belongs to activities[i].
     */
    Activity[] activities;
    private SecuritySubjectTableModel.ColumnModel colModel;
    /**
     * Indexed [row][view column position] and sized once in the constructor, so it does not grow
     * when a column is added afterwards.
     */
    private SecuritySubjectTableModel.TableCell[][] cells;
    /**
     * The column count reported to JTable, taken from the column model once every condition has
     * been added.
     */
    private int numConds;
    private final EventMediator mediator;

    public SecuritySubjectTableModel(SecuritySubject ssubj, EventMediator mediator, ActivityFilter filter)
            throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {

        this.ssubj = ssubj;
        this.mediator = mediator;
        Set acts = ssubj.getActivities();
        // The filtered copy is a LinkedHashSet, so rows follow the iteration order of the
        // subject's activity set.
        Set subActs = new LinkedHashSet();

        for (Iterator iterator = acts.iterator(); iterator.hasNext();) {
            Activity activity = (Activity) iterator.next();

            if (filter.accept(activity)) {
                subActs.add(activity);
            }
        }

        acts = subActs;

        activities = new Activity[acts.size()];
        acts.toArray(activities);

        colModel = new SecuritySubjectTableModel.ColumnModel();

        Set conds = this.ssubj.getSecurityAdministrator().getConditions();

        numConds = conds.size();

        for (Iterator iterator = conds.iterator(); iterator.hasNext();) {
            PriorityCondition cond = (PriorityCondition) iterator.next();

            // Each condition becomes a column whose model index is its position plus one;
            // getValueAt undoes that offset.
            colModel.addColumn(cond);
        }

        numConds = colModel.getColumnCount();
        // Cells are created only after all columns exist, because the TableCell constructor reads
        // its condition from colModel by position; 3 activities and 2 conditions give 6 cells and
        // 6 mediator registrations.
        cells = new SecuritySubjectTableModel.TableCell[activities.length][numConds];

        for (int i = 0; i < activities.length; ++i)
            for (int j = 0; j < numConds; ++j)
                cells[i][j] = new SecuritySubjectTableModel.TableCell(activities[i], j);

    }

    /**
     * Without this call every cell stays registered with the mediator after the table is gone.
     */
    void unregisterListeners() {
        for (int i = 0; i < cells.length; ++i) {
            SecuritySubjectTableModel.TableCell[] cell = cells[i];

            for (int j = 0; j < cell.length; ++j) {
                SecuritySubjectTableModel.TableCell tableCell = cell[j];

                mediator.removeListener(tableCell);
            }
        }
    }

    public int getRowCount() {
        return activities.length;
    }

    /**
     * A cell's flag changes only through its constructor and onCellDirty, never by editing in the
     * table.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public int getColumnCount() {
        return numConds;
    }

    /**
     * Model indices start at 1 because ColumnModel.addColumn uses count plus one, so model index 1
     * maps to cells[row][0]. The TableCell returned here is the value that CellRenderer casts.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        return cells[rowIndex][columnIndex - 1];
    }

    public TableColumnModel getColumnModel() {
        return colModel;
    }


    /**
     * One grid position: caches whether its activity is enabled under its column's condition, and
     * refreshes that flag when the mediator reports it dirty.
     */
    class TableCell implements EventMediatorListener {
        Activity act;
        int column;
        boolean activityEnabled;

        public TableCell(Activity act, int collunm) throws SecuritySubjectAdministratorException,
                NoSuchStateCondition, NoSuchActivityException {
            this.act = act;
            column = collunm;

            // collunm is a view position in colModel; at construction it equals the condition's
            // place in the administrator's set, since no column has been moved yet.
            PriorityCondition cond = colModel.getCondition(collunm);

            activityEnabled = SecuritySubjectTableModel.this.ssubj.getSecurityAdministrator().isActivityEnabled(
                    this.act.getId(), cond.getAlias());

            // Paired with unregisterListeners in the outer model.
            mediator.addListener(this);
        }


        /**
         * Reads the condition of whatever column currently sits at this cell's position in the
         * column model.
         */
        public PriorityCondition getStateCondition() {
            return ((SecuritySubjectTableModel.Column) colModel.getColumn(column)).sc;
        }

        @Override
        public String toString() {
            return activityEnabled ? "Enabled" : "Disabled";
        }

        /**
         * Only the cell passed in re-queries the administrator; any other cell returns unchanged.
         * Checked lookup failures are wrapped in RuntimeException because this method declares no
         * checked exceptions.
         */
        public void onCellDirty(Object source, SecuritySubjectTableModel.TableCell cell) {
            try {

                if (cell != this)
                    return;

                activityEnabled = SecuritySubjectTableModel.this.ssubj.getSecurityAdministrator().isActivityEnabled(
                        act.getId(), getStateCondition().getAlias());

            } catch (SecuritySubjectAdministratorException e) {
                throw new RuntimeException(e);
            } catch (NoSuchStateCondition e) {
                throw new RuntimeException(e);
            } catch (NoSuchActivityException e) {
                throw new RuntimeException(e);
            }
        }


        public void onCellSelected(Object source) {
        }
    }

    public class ColumnModel extends DefaultTableColumnModel {
        SecuritySubjectTableModel.CellRenderer cr = new SecuritySubjectTableModel.CellRenderer();

        public ColumnModel() {

            // Single selection, so at most one condition column is selected at a time.
            DefaultListSelectionModel lsm = new DefaultListSelectionModel();

            lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setSelectionModel(lsm);

        }

        public void addColumn(PriorityCondition cond) {
            // The first condition gets model index 1 and the second gets 2; getValueAt subtracts 1
            // to reach the cells array.
            TableColumn col = new SecuritySubjectTableModel.Column(getColumnCount() + 1, cond);

            col.setHeaderRenderer(new SecuritySubjectTableModel.HeaderRenderer(cond));
            col.setHeaderValue(cond);
            col.setCellRenderer(cr);
            addColumn(col);
            // Fires on the outer table model once for each added column, including every call made
            // from the outer constructor.
            fireTableStructureChanged();
        }

        /**
         * col is a view position; the cast assumes the column was added through
         * addColumn(PriorityCondition).
         */
        public PriorityCondition getCondition(int col) {
            return ((SecuritySubjectTableModel.Column) getColumn(col)).sc;
        }
    }

    /**
     * A TableColumn that remembers the condition it displays, for the cells, the column model and
     * the header renderer.
     */
    public class Column extends TableColumn {
        PriorityCondition sc;

        public Column(int modelIndex, PriorityCondition sc) {
            super(modelIndex);
            this.sc = sc;
        }

        public PriorityCondition getStateCondition() {
            return sc;
        }
    }

    class CellRenderer implements TableCellRenderer {
        public CellRenderer() {
        }

        /**
         * A new label is built on each call. Selection adds a red foreground and a 2-pixel black
         * border.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            SecuritySubjectTableModel.TableCell cell = (SecuritySubjectTableModel.TableCell) value;

            JLabel cellCtrl = cell.activityEnabled ? new JLabel(SecuritySubjectTableModel.enabledIcon) : new JLabel(SecuritySubjectTableModel.disabledIcon);

            if (isSelected) {
                cellCtrl.setForeground(Color.RED);
                cellCtrl.setBackground(Color.LIGHT_GRAY);
                cellCtrl.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
            } else {
                cellCtrl.setForeground(Color.BLACK);
                cellCtrl.setBackground(Color.LIGHT_GRAY);
            }
            return cellCtrl;
        }
    }

    /**
     * Each column gets its own instance, and that instance reuses one label for every paint.
     */
    class HeaderRenderer implements TableCellRenderer {
        JLabel header;

        public HeaderRenderer(StateCondition cond) {
            header = new JLabel(cond.getAlias());
            header.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            try {

                // Takes the condition from the column at this view position rather than from the
                // constructor argument, so the text follows the column actually being painted.
                SecuritySubjectTableModel.Column col = (SecuritySubjectTableModel.Column) table.getColumnModel().getColumn(column);

                header.setText(col.sc.getAlias());

                Stamp stamp = SecuritySubjectTableModel.this.ssubj.getStamp();

                // A null stamp counts as a match; otherwise the condition's probe of the stamp
                // decides. A matching header is blue and any other is black.
                boolean match = (stamp == null) ? true : col.sc.probe(stamp);

                // The subject's active condition gets a light gray background and every other
                // column gets white; the foreground depends only on match.
                if (SecuritySubjectTableModel.this.ssubj.getActiveCondition().equals(col.sc)) {
                    if (match)
                        header.setForeground(Color.BLUE);
                    else
                        header.setForeground(Color.BLACK);

                    header.setBackground(Color.LIGHT_GRAY);
                } else {

                    if (match)
                        header.setForeground(Color.BLUE);
                    else
                        header.setForeground(Color.BLACK);

                    header.setBackground(Color.WHITE);
                }

                header.setHorizontalAlignment(SwingConstants.CENTER);

                return header;

            } catch (StateConditionException e) {
                // probe's checked exception is wrapped because the renderer method declares none.
                throw new RuntimeException(e);
            }
        }
    }
}
