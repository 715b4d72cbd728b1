/*
 * JTable over a TasksTableModel for one controller and credentials, with columns set up by the
 * model and single-row selection.
 */
package com.ixnovia.tasks;

import com.ixnovia.security.UserCredentials;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class TasksTable extends JTable {

    public TasksTable(TaskController tc, UserCredentials uc) {
        super(new TasksTableModel(tc, uc));

        ((TasksTableModel)getModel()).adjustColumns(getColumnModel());
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
}
