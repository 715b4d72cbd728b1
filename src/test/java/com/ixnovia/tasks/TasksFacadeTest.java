/*
 * Checks that TaskControllerStub reaches the TasksFacadeEJB home bound in a mock JNDI context, and
 * that the tasks it creates end up in the server's repository. The test binds two entries into
 * ContextFactoryMock: a PropertiesLinkHandler for a local repository in a temporary folder, and
 * the facade home. It then builds the stub while the system property selects that factory. A task
 * is created, attached with a UniqueOwner, given new data, finished and detached. Its liveness,
 * its data, its description as read back by id, and its status file on disk are then asserted.
 */
package com.ixnovia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.tasks.RepositoryTaskController;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;
import com.ixnovia.util.ejbmocks.StatelessSBHomeFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TaskControllerStub works on the tasks of the server's repository through
 * TasksFacadeEJB, deployed in util.ejbmocks with the server's repository link.
 */
public class TasksFacadeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stubCreatesAttachesAndFinishesATask() throws Exception {
        File root = tmp.newFolder("server");
        Properties server = new Properties();
        server.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        // The server's repository is a LocalRepositoryHandler mounted on the temporary folder, so
        // its files can be checked directly at the end.
        server.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getPath());
        // env falls back to the system properties for keys it does not set, and gives the facade's
        // bean the mock naming factory.
        Properties env = new Properties(System.getProperties());
        env.setProperty("java.naming.factory.initial", ContextFactoryMock.class.getName());
        Map bindings = new HashMap();
        bindings.put(RepositoryHandler.JNDI_INITIAL_REPOSITORY, new PropertiesLinkHandler(server));
        bindings.put(TasksFacade.JNDI_PATH, StatelessSBHomeFactory.newInstance()
            .createHomeObject(TasksFacadeHome.class, TasksFacade.class, TasksFacadeEJB.class, "joe", env));
        ContextFactoryMock.setBindings(bindings);

        // the client finds the facade through the JNDI settings of its system properties
        System.setProperty("java.naming.factory.initial", ContextFactoryMock.class.getName());
        TaskControllerStub tc;
        try {
            // The factory property is set only around the constructor and cleared in finally, so
            // it does not outlive construction even when construction throws.
            tc = new TaskControllerStub();
        } finally {
            System.clearProperty("java.naming.factory.initial");
        }
        UserCredentials joe = new UserCredentials("joe");
        Task task = tc.createTask("import", MarshallingUtils.newStringObject("step 0"), joe);
        Owner owner = new UniqueOwner();
        // The same owner is passed to every call after attach, tying setData, finish and detach to
        // that one attachment.
        task.attach(owner);
        task.setData(MarshallingUtils.newStringObject("step 1"), owner);
        task.finish(owner);
        task.detach(owner);

        assertFalse(task.isAlive());
        assertEquals("step 1", task.getData().toString());
        // The description is read from a task fetched again by id through the stub, not from the
        // object in hand.
        assertEquals("import", tc.getTask(task.getId(), joe).getDescription());
        // the server keeps the task in its repository
        assertTrue(new File(root, RepositoryTaskController.TASKS_CONTROLLER_IMPLICIT_ROOT + "/" + task.getId() + "/status").isFile());
    }
}
