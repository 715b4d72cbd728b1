/*
 * Drives TasksDialog through its Swing components against a RepositoryTaskController whose folder
 * lives in a temporary local repository. Two tasks are made: one left running, one taken through
 * attach, finish and detach. The test then reads the table, edits the running task's data through
 * its cell popup, interrupts it from its status cell, and closes the dialog with Ok. The Swing
 * helpers (call, later, flush, waitDialog, click and the like) come statically from
 * CommanderTestSupport.
 */
package com.ixnovia.tasks;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.*;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.tasks.RepositoryTaskController;
import com.ixnovia.security.UserCredentials;

import java.util.concurrent.FutureTask;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TasksDialog over a RepositoryTaskController whose working folder is in a repository made in
 * the test.
 */
public class TasksDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        // close(null) from the support class runs after every test, including one that stopped
        // midway with the dialog still up.
        close(null);
    }

    /** Starts editing the cell, as a click on it does, and clicks its button: the cell's popup menu shows. */
    private static void edit(TasksTable table, int row, int col) throws Exception {
        // editCellAt and getEditorComponent run together inside call, so the button read is the
        // editor that this edit just installed.
        JButton b = call(() -> {
            table.editCellAt(row, col);
            return (JButton) table.getEditorComponent();
        });
        // The click is queued with later, and flush follows it, so the caller's popup lookup comes
        // after the click.
        later(() -> b.doClick(0));
        flush();
    }

    @Test
    public void tasksAreListedUpdatedAndInterrupted() throws Exception {
        UserCredentials joe = new UserCredentials("joe");
        TaskController tc = new RepositoryTaskController(
                LocalRepositoryHandler.newHandler(tmp.getRoot()).createFolder("/tasks").createDocumentLink());
        Task running = tc.createTask("import", MarshallingUtils.newStringObject("step 0"), joe);
        Task done = tc.createTask("export", MarshallingUtils.newStringObject("all"), joe);
        // The second task is attached, finished and detached so the table has one finished row
        // next to the running one.
        done.attach();
        done.finish();
        done.detach();

        TasksDialog dlg = TasksDialog.createDialog(null, tc, joe);
        // setVisible is queued rather than called here, and the returned FutureTask is awaited
        // only after Ok closes the dialog.
        FutureTask<Object> shown = later(() -> dlg.setVisible(true));
        waitDialog("Tasks Center v0.9");
        TasksTable table = (TasksTable) components(dlg, TasksTable.class).get(0);
        assertEquals(2, table.getRowCount());
        // Row order is not assumed: the row whose column 0 holds the running task's id is picked,
        // and the other row, 1 - row, must be the finished task.
        int row = running.getId().equals(table.getValueAt(0, 0)) ? 0 : 1;
        assertEquals("import", table.getValueAt(row, 1));
        assertEquals("running", table.getValueAt(row, 4));
        assertEquals("finished", table.getValueAt(1 - row, 4));

        // Update the data of the running task in its editor
        edit(table, row, 3);
        clickPopup("Update");
        java.awt.Dialog editor = waitTitled("");
        type(editor, 0, "step 1");
        click(editor, "Ok");
        click(waitDialog("Set task data"), "Yes");
        // The data is set after the confirmation, so the test polls until getData reads "step 1"
        // instead of checking once.
        waitUntil("data not set", () -> "step 1".equals(String.valueOf(running.getData())));

        // Interrupt it from its status cell; Refresh shows the new status
        edit(table, row, 4);
        clickPopup("Interrupt");
        click(waitDialog("Interrupt the task"), "Yes");
        waitUntil("not interrupted", () -> running.isInterrupted());
        click(dlg, "Refresh");
        // After an interrupt request the status column reads "interrupting"; the value is read
        // inside call.
        assertEquals("interrupting", call(() -> table.getValueAt(row, 4)));

        click(dlg, "Ok");
        await(shown);
    }
}
