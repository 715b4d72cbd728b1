/*
 * Renders each header cell as a centred label holding the model's column name, with an arrow
 * button added on the sorted column. selectColumn moves a column through ascending, descending and
 * unsorted, and pushes each state into the CommanderTableModel. Rendering and sorting share the
 * sortedColumn and ascending fields. setModel applies the current sort again to a newly set model.
 */
package com.ixnovia.repository.commander;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that shows the column name, plus an arrow on the sorted column. sortedColumn is
 * -1 when nothing is sorted, which is also its initial value.
 */
public class SortedColumnHeaderRenderer implements TableCellRenderer
{

    CommanderTableModel model;

    int sortedColumn = -1;
    boolean ascending;


    public SortedColumnHeaderRenderer(CommanderTableModel model)
    {
        this.model = model;
    }


    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // The text comes from the model's column name, not from the value argument.
        Component text = new JLabel(model.getColumnName(column), SwingConstants.CENTER);
        LookAndFeel.installColors((JComponent) text, "TableHeader.background", "TableHeader.foreground,TableHeader.font");


        panel.add(text, BorderLayout.CENTER);
        if (column == sortedColumn)
        {
            // The arrow points up for ascending and down for descending.
            BasicArrowButton bab = new BasicArrowButton(ascending ? SwingConstants.NORTH : SwingConstants.SOUTH);
            panel.add(bab, BorderLayout.WEST);

        }
        LookAndFeel.installBorder(panel, "TableHeader.cellBorder");

        return panel;
    }

    /**
     * Example, starting unsorted: the first click on column 2 calls sortRows(2, true), the second
     * calls sortRows(2, false), and the third sets sortedColumn to -1 and calls clearSort.
     * Clicking a different column always restarts at ascending.
     */
    public void selectColumn(int col)
    {
        if (sortedColumn != col)
        {
            sortedColumn = col;
            ascending = true;

        } else
        {
            ascending = !ascending;
            if (ascending)
            {
                sortedColumn = -1;
            }
        }
        if (sortedColumn != -1)
        {
            model.sortRows(sortedColumn, ascending);
        } else
        {
            model.clearSort();
        }
    }

    /**
     * The new model always receives a sortRows or clearSort call, so its row order matches the
     * header's arrow.
     */
    public void setModel(CommanderTableModel dataModel)
    {
        this.model = dataModel;
        // drop the sort if the new model has no such column
        if (sortedColumn >= model.getColumnCount())
        {
            sortedColumn = -1;
        }
        if (sortedColumn != -1)
        {
            model.sortRows(sortedColumn, ascending);
        } else
        {
            model.clearSort();
        }
    }
}
