/*
 * Drives RepositoryTaskController over a /tasks folder of a local repository in a temporary
 * directory. Each task is a subfolder named by its id. The tests attach and detach owners, set
 * data, interrupt and finish tasks. They then read the status file straight from disk, or build a
 * fresh controller, to check what was stored. One test attaches a session group as the current one
 * and clears the static TaskController so the default controller sets itself up without JNDI. The
 * others check that tasks are kept per user through getTask, getTasks, cloneTask, discard and
 * cleanup.
 */
package com.ixnovia.repository.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.NoSuchTaskException;
import com.ixnovia.tasks.NotOwnerException;
import com.ixnovia.tasks.Owner;
import com.ixnovia.tasks.Task;
import com.ixnovia.tasks.TaskController;
import com.ixnovia.tasks.UniqueOwner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RepositoryTaskController keeps tasks as folders of a repository working folder;
 * one owner at a time works on a task, and its status survives a reload.
 */
public class TaskControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UserCredentials joe = new UserCredentials("joe");
    /**
     * Made fresh for each test by setUp, inside that test's temporary folder.
     */
    private RepositoryFolder working;

    @Before
    public void setUp() throws Exception {
        working = LocalRepositoryHandler.newHandler(tmp.getRoot()).createFolder("/tasks");
    }

    /**
     * Each call builds a new controller on the same folder, so a second call shows what was stored
     * on disk rather than what one controller holds.
     */
    private RepositoryTaskController controller() throws Exception {
        return new RepositoryTaskController(working.createDocumentLink());
    }

    private String status(Task t) throws Exception {
        // Reads the raw status file as a decimal string of status bits, for example "1" after
        // finish alone and "3" after interrupt plus finish.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "tasks/" + t.getId() + "/status").toPath()), "UTF-8");
    }

    @Test
    public void oneOwnerAtATimeFinishesTheTask() throws Exception {
        final Task task = controller().createTask("import", MarshallingUtils.newStringObject("step 0"), joe);
        final Owner first = new UniqueOwner();
        final Owner second = new UniqueOwner();
        task.attach(first);
        // Only the attached owner may change data, so the second owner's finish just below is
        // refused with NotOwnerException.
        task.setData(MarshallingUtils.newStringObject("step 1"), first);
        try {
            task.finish(second);
            fail("second owner finished an attached task");
        } catch (NotOwnerException expected) {
        }

        // the second owner's attach waits until the first detaches
        final Throwable[] failure = new Throwable[1];
        // failure keeps any throwable from the thread, since an exception there would not fail the
        // test by itself; it is checked after join.
        Thread t = new Thread() {
            public void run() {
                try {
                    task.attach(second);
                    task.finish(second);
                    task.detach(second);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        };
        t.start();
        // If the thread is still alive after 500 ms, the second attach is blocked waiting, not
        // failed or finished.
        t.join(500);
        assertTrue("second owner got in while the first was attached", t.isAlive());
        assertTrue(task.isAlive());
        task.detach(first);
        // Once the first owner detaches, the second gets in, finishes and detaches; 10 s bounds
        // the wait.
        t.join(10000);
        assertEquals(null, failure[0]);

        assertFalse(task.isAlive());
        // Only the finished bit, 1, is set, since this task was never interrupted.
        assertEquals("1", status(task));
        // a new controller reads the task back from its folder
        Task read = controller().getTask(task.getId(), joe);
        assertFalse(read.isAlive());
        assertEquals("import", read.getDescription());
        assertEquals("joe", read.getOwner());
        assertEquals("step 1", read.getData().toString());
    }

    @Test
    public void defaultControllerKeepsTasksUnderTheCurrentFolder() throws Exception {
        RepositoryHandler session = LocalRepositoryHandler.newHandler(tmp.getRoot());
        RepositorySessionGroup group = RepositoryController.getInstance().createGroup(false);
        group.addSession(session, null, true);
        RepositoryController.attach(group);
        // Clearing the static controller makes getInstance build a new one against the group just
        // attached.
        TaskController.setInstance(null);
        try {
            // without JNDI the controller works in tasksController/ of the current folder
            Task task = TaskController.getInstance().createTask("kept", MarshallingUtils.newStringObject("x"), joe);
            // The task's folder and status file exist as soon as createTask returns.
            assertTrue(new File(tmp.getRoot(), "tasksController/" + task.getId() + "/status").isFile());
            // a later controller (say, after a restart) finds the folder and the task in it
            TaskController.setInstance(null);
            assertEquals("kept", TaskController.getInstance().getTask(task.getId(), joe).getDescription());
        } finally {
            // Clearing the controller and detaching the group in finally keeps this static state
            // out of other tests.
            TaskController.setInstance(null);
            RepositoryController.detach();
            group.close();
        }
    }

    @Test
    public void statusBitsAccumulateAndFinishedTasksRefuseOwners() throws Exception {
        RepositoryTaskController tc = controller();
        Task task = tc.createTask("t", MarshallingUtils.newStringObject("x"), joe);
        Owner owner = new UniqueOwner();
        // Interrupting is allowed before any owner attaches. Together with finish the bits add up:
        // 1 for finish plus 2 for interrupt gives "3".
        task.interrupt();
        task.attach(owner);
        task.finish(owner);
        task.detach(owner);
        assertEquals("3", status(task));
        // A finished task counts as gone: both interrupt and attach throw NoSuchTaskException.
        try {
            task.interrupt();
            fail("finished task interrupted");
        } catch (NoSuchTaskException expected) {
        }
        try {
            task.attach(new UniqueOwner());
            fail("finished task attached");
        } catch (NoSuchTaskException expected) {
        }
        // After reload the task is read back with the interrupted bit kept and no longer alive.
        tc.reload(joe);
        Task read = tc.getTask(task.getId(), joe);
        assertTrue(read.isInterrupted());
        assertFalse(read.isAlive());
    }

    @Test
    public void tasksBelongToTheirUser() throws Exception {
        RepositoryTaskController tc = controller();
        Task done = tc.createTask("done", MarshallingUtils.newStringObject("initial"), joe);
        Task running = tc.createTask("running", MarshallingUtils.newStringObject("r"), joe);
        UserCredentials ann = new UserCredentials("ann");
        try {
            // Asking for another user's task throws the project's SecurityException, not
            // java.lang's, and getTasks lists nothing for that user.
            tc.getTask(done.getId(), ann);
            fail("another user's task returned");
        } catch (com.ixnovia.security.SecurityException expected) {
        }
        assertEquals(0, tc.getTasks(ann).size());
        assertEquals(2, tc.getTasks(joe).size());

        Owner owner = new UniqueOwner();
        done.attach(owner);
        done.setData(MarshallingUtils.newStringObject("changed"), owner);
        done.finish(owner);
        done.detach(owner);
        // a clone starts from the initial data, owned by the cloning user
        Task clone = tc.cloneTask(done, ann);
        assertEquals("initial", clone.getData().toString());
        assertEquals("ann", clone.getOwner());

        try {
            // A task still alive cannot be discarded; discard throws IllegalStateException.
            running.discard();
            fail("running task discarded");
        } catch (IllegalStateException expected) {
        }
        // cleanup drops only the caller's finished tasks, folder and all
        String doneId = done.getId();
        // The second user's cleanup leaves the first user's tasks. The first user's cleanup
        // removes done's folder but keeps running's, leaving one task each; the second user's is
        // the clone.
        tc.cleanup(ann);
        tc.cleanup(joe);
        assertFalse(new File(tmp.getRoot(), "tasks/" + doneId).exists());
        assertTrue(new File(tmp.getRoot(), "tasks/" + running.getId()).exists());
        assertEquals(1, tc.getTasks(joe).size());
        assertEquals(1, tc.getTasks(ann).size());
    }
}
