/*
 * Runs the Quartz scheduler service of a local repository in EJB mode. A mock JNDI context binds a
 * scheduler bean home under the task-scheduler path, and the service is configured with ejb "true"
 * and that mock context factory, so it schedules through the bean. The test fills the
 * ScheduleActivity input template to run the write activity on /log.txt, executes it, and polls
 * the file until the job has replaced its "start;" content. The service is stopped and the session
 * closed in finally even if an assertion fails.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.Service;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.DefaultLocalRepositoryConfiguration;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.scheduler.SchedulerEJB;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.quartz.TaskScheduler;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;
import com.ixnovia.util.ejbmocks.StatelessSBHomeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EJB mode: with ejb=true the Quartz scheduler service schedules through the Scheduler that
 * SchedulerStubFactory makes over the scheduler bean bound under "scheduler".
 */
public class EjbSchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Activity the scheduled job runs; it writes its argument into the document.
     */
    private static final String WRITE = "com.ixnovia.repository.activity.write";

    @Test
    public void activityScheduledThroughTheSchedulerBeanRuns() throws Exception {
        // the host: the scheduler bean, whose Quartz settings come with its environment
        Properties env = new Properties(System.getProperties());
        env.setProperty("org.quartz.scheduler.instanceName", "EjbSchedulerTest");
        env.setProperty("org.quartz.threadPool.threadCount", "1");
        Map bindings = new HashMap();
        // The bean home is created for user "joe", the same name as the session's credentials
        // below.
        bindings.put(TaskScheduler.TASK_SCHEDULER_SERVICE_JNDI_PATH, StatelessSBHomeFactory.newInstance().createHomeObject(
            SchedulerEJB.Home.class, SchedulerEJB.RemoteScheduler.class, SchedulerEJB.class, "joe", env));
        // These bindings are what the mock context factory named in the service's env returns on
        // lookup.
        ContextFactoryMock.setBindings(bindings);

        DefaultLocalRepositoryConfiguration conf = new DefaultLocalRepositoryConfiguration(false, tmp.getRoot().getPath());
        conf.setCredentials(new UserCredentials("joe"));
        QuartzSchedulerServiceConfig qc = new QuartzSchedulerServiceConfig();
        qc.setServiceClass(QuartzSchedulerService.class.getName());
        qc.setAlias("scheduler");
        qc.setAutostart(true);
        qc.setEjb("true");
        // java.naming.factory.initial is the standard JNDI key that selects the factory for the
        // service's InitialContext.
        qc.setEnv("java.naming.factory.initial", ContextFactoryMock.class.getName());
        conf.addServiceConfiguration(qc);
        RepositoryHandler session = new LocalRepositoryHandler(conf);
        Service service = session.getServiceById("com.ixnovia.repository.impl.scheduler.quartz");
        RepositoryDocument doc = session.createDocument("/log.txt");
        RepositoryUtils.setContent(doc, "start;");
        // The schedule activity works on the session's current document.
        session.setCurrentDocument(doc);
        try {
            ExecutableActivity schedule = activity(service, "com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity");
            // The marshalled template is unmarshalled into a DataObject whose named fields set()
            // replaces.
            DataObject t = (DataObject) UnmarshallFactory.newInstance().unmarshall(schedule.getInputTemplate(doc));
            set(t, ScheduleActivityActivity.JOB_NAME, "write-now");
            set(t, ScheduleActivityActivity.ACTIVITY_ID, WRITE);
            set(t, ScheduleActivityActivity.ARGUMENTS, "from-job");
            // execute returns a marshalled stream. A successful schedule unmarshals to a
            // BooleanObject holding true.
            Object ok = UnmarshallFactory.newInstance().unmarshall(schedule.execute(doc, MarshallingUtils.createMarshallStream(t)));
            assertTrue(((BooleanObject) ok).getBoolean().booleanValue());

            // the bean's scheduler runs the job, which writes its argument into the document
            File file = new File(tmp.getRoot(), "log.txt");
            // Polls up to 100 times at 100 ms, about ten seconds, while the file still holds
            // "start;".
            for (int i = 0; i < 100 && new String(Files.readAllBytes(file.toPath()), "UTF-8").equals("start;"); i++)
                Thread.sleep(100);
            // The job stores its argument marshalled, so the file is unmarshalled rather than
            // compared as plain text.
            assertEquals("from-job", UnmarshallFactory.newInstance().unmarshall(new FileInputStream(file)).toString());
        } finally {
            // The service is stopped before the session that owns it is closed.
            service.stop();
            session.close();
        }
    }

    /**
     * Linear search by activity id. An unknown id fails the test with AssertionError.
     */
    private static ExecutableActivity activity(Service service, String id) {
        ExecutableActivity[] acts = service.getActivities();
        for (int i = 0; i < acts.length; i++)
            if (acts[i].getId().equals(id))
                return acts[i];
        throw new AssertionError("no service activity " + id);
    }

    private static void set(DataObject t, String name, String value) throws Exception {
        // Replaces the named template field with an object that adopt builds from the new string
        // value and the field it replaces.
        t.setObject(name, AnnotatedObjectFactory.adopt(MarshallingUtils.newStringObject(value), t.getObject(name)));
    }
}
