/*
 * Drives the Quartz scheduler service of a local repository against a local scheduler (rmi.proxy
 * false, one-thread SimpleThreadPool), using only its service activities. setUp gives each test a
 * uniquely named scheduler, a session with credentials "joe", and /log.txt holding "start;" as the
 * current document every activity runs on. tearDown stops the service if it is still running and
 * closes the session. Helpers fill the schedule template, execute an activity by id and unmarshal
 * its result, and read the job listing as text. The tests cover a job that fires at once, listing
 * and removing future jobs, refused activity ids, and a restart after stop.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.Service;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.marshalling.objects.ThrowableObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.DefaultLocalRepositoryConfiguration;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.UserCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobDataMap;

/**
 * The Quartz scheduler service of a local repository (local scheduler, rmi.proxy=false)
 * runs an activity of a document at a date with its arguments and the session's credentials,
 * lists the jobs and removes them, through the service activities the Commander offers.
 */
public class SchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String WRITE = "com.ixnovia.repository.activity.write";

    private RepositoryHandler session;
    private Service service;
    private RepositoryDocument doc;

    @Before
    public void setUp() throws Exception {
        DefaultLocalRepositoryConfiguration conf =
            new DefaultLocalRepositoryConfiguration(false, tmp.getRoot().getPath());
        conf.setCredentials(new UserCredentials("joe"));
        QuartzSchedulerServiceConfig qc = new QuartzSchedulerServiceConfig();
        qc.setServiceClass(QuartzSchedulerService.class.getName());
        qc.setAlias("scheduler");
        qc.setAutostart(true);
        // Quartz looks schedulers up by name. The nanoTime suffix keeps each setUp from picking up
        // a scheduler left over from an earlier test.
        qc.setScheduler("SchedulerTest-" + System.nanoTime());
        qc.setEnv("org.quartz.scheduler.rmi.proxy", "false");
        qc.setEnv("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // One worker thread is enough, since at most one job here ever fires.
        qc.setEnv("org.quartz.threadPool.threadCount", "1");
        conf.addServiceConfiguration(qc);
        session = new LocalRepositoryHandler(conf);
        service = session.getServiceById("com.ixnovia.repository.impl.scheduler.quartz");
        doc = session.createDocument("/log.txt");
        RepositoryUtils.setContent(doc, "start;");
        // the Commander schedules on the selected (current) document
        session.setCurrentDocument(doc);
    }

    @After
    public void tearDown() throws Exception {
        // State 0 means stopped. A running service, state 1 as the restart test shows, is stopped
        // before the session closes.
        if (service.getState() != 0)
            service.stop();
        session.close();
    }

    private ExecutableActivity activity(String id) {
        ExecutableActivity[] acts = service.getActivities();
        for (int i = 0; i < acts.length; i++)
            if (acts[i].getId().equals(id))
                return acts[i];
        throw new AssertionError("no service activity " + id);
    }

    /**
     * A null input reaches execute as a null stream. Any other input is marshalled first.
     */
    private Object run(String id, Object input) throws Exception {
        ExecutableActivity act = activity(id);
        return UnmarshallFactory.newInstance().unmarshall(
            act.execute(doc, input == null ? null : MarshallingUtils.createMarshallStream(input)));
    }

    /** Fills the schedule template as the Commander's editor does; when == null keeps "now". */
    private DataObject schedule(String job, String activityId, Date when, String args) throws Exception {
        // A fresh template is fetched on each call, so fields set for one job never carry over to
        // the next.
        DataObject t = (DataObject) UnmarshallFactory.newInstance().unmarshall(
            activity("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity").getInputTemplate(doc));
        set(t, ScheduleActivityActivity.JOB_NAME, job);
        set(t, ScheduleActivityActivity.ACTIVITY_ID, activityId);
        set(t, ScheduleActivityActivity.ARGUMENTS, args);
        // The WHEN field's edit style is a CalendarStyle. Formatting the date with its format
        // gives the text the field expects.
        if (when != null) {
            Object w = t.getObject(ScheduleActivityActivity.WHEN);
            set(t, ScheduleActivityActivity.WHEN,
                ((StringObjectEditStyles.CalendarStyle) StringObjectEditStyles.getStyle(w)).getFormat().format(when));
        }
        return t;
    }

    private static void set(DataObject t, String name, String value) throws Exception {
        t.setObject(name, AnnotatedObjectFactory.adopt(MarshallingUtils.newStringObject(value), t.getObject(name)));
    }

    private String list() throws Exception {
        // ListJobs returns UTF-8 text, one block per job. An empty string means no jobs are
        // scheduled.
        return new String(activity("com.ixnovia.repository.impl.scheduler.quartz.ListJobs").execute(doc, null).readAllBytes(), "UTF-8");
    }

    @Test
    public void scheduledActivityRunsOnDocumentWithItsArgumentsAndCredentials() throws Exception {
        Object ok = run("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity",
            schedule("write-now", WRITE, null, "from-job"));
        assertTrue(((BooleanObject) ok).getBoolean().booleanValue());

        // a job fires once, in a session of its own logged in as the scheduling session's "joe", and is
        // then removed
        for (int i = 0; i < 100 && !list().equals(""); i++)
            Thread.sleep(100);
        // it wrote its argument (marshalled, as ActivityCaller hands it on) into the document
        File file = new File(tmp.getRoot(), "log.txt");
        // Read after the loop above has seen the listing go empty, the job's removal after firing,
        // or has given up after about ten seconds.
        assertEquals("from-job", UnmarshallFactory.newInstance().unmarshall(new FileInputStream(file)).toString());
    }

    @Test
    public void jobsAreListedAndRemoved() throws Exception {
        // 24L * 3600 * 1000 is 86,400,000 ms, one day ahead, so these jobs never fire during the
        // test.
        Date tomorrow = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        run("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity", schedule("first", WRITE, tomorrow, "a1"));
        run("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity", schedule("second", WRITE, tomorrow, "a2"));

        // what ActivityJob will read when the job fires
        JobDataMap map = ((QuartzSchedulerService) service).scheduler
            .getJobDetail("first", "Scheduled activities").getJobDataMap();
        // Jobs are stored under their name in the group "Scheduled activities", with the argument
        // and activity id in the job data map.
        assertEquals("a1", map.getString(ActivityJob.ARGUMENTS_PROP));
        assertEquals(WRITE, map.getString(ActivityJob.ACTIVITY_PROP));
        // assertSame: the job holds the session's own credentials object.
        assertSame(session.getConfiguration().getCredentials(), map.get(ActivityJob.USER_CREDENTIALS_PROP));

        String listed = list();
        // Each job is listed as "name=...\tgroup=..." followed by a trigger line carrying its
        // start.
        assertTrue(listed, listed.contains("name=first\tgroup=Scheduled activities"));
        assertTrue(listed, listed.contains("name=second\tgroup=Scheduled activities"));
        assertTrue(listed, listed.contains(" first trigger start="));

        // RemoveJob offers "job=NAME group=GROUP" choices; an unknown choice comes back as an error
        Object removed = run("com.ixnovia.repository.impl.scheduler.quartz.RemoveJob",
            MarshallingUtils.newStringObject("job=first group=Scheduled activities"));
        assertTrue(((BooleanObject) removed).getBoolean().booleanValue());
        // Removing the same job again does not throw. The error comes back as a ThrowableObject
        // wrapping IllegalArgumentException.
        Object unknown = run("com.ixnovia.repository.impl.scheduler.quartz.RemoveJob",
            MarshallingUtils.newStringObject("job=first group=Scheduled activities"));
        assertTrue(((ThrowableObject) unknown).getThrowable() instanceof IllegalArgumentException);
        listed = list();
        assertFalse(listed, listed.contains("name=first"));
        assertTrue(listed, listed.contains("name=second"));

        // RemoveAll removes nothing unless confirmed
        run("com.ixnovia.repository.impl.scheduler.quartz.RemoveAll", MarshallingUtils.getFalse());
        assertTrue(list().contains("name=second"));
        run("com.ixnovia.repository.impl.scheduler.quartz.RemoveAll", MarshallingUtils.getTrue());
        // Confirmed with true, RemoveAll empties the listing.
        assertEquals("", list());
    }

    @Test
    public void activityMustBeAnExecutableActivityOfTheDocument() throws Exception {
        // An id that names no activity, and an id of a security activity; both must be refused.
        String[] bad = { "no.such.activity", "com.ixnovia.security.activity.administrate" };
        for (int i = 0; i < bad.length; i++) {
            try {
                // A refused id makes execute throw ExecutableActivityException, unlike RemoveJob,
                // which returns its error.
                run("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity", schedule("bad" + i, bad[i], null, ""));
                fail(bad[i] + " scheduled");
            } catch (ExecutableActivityException expected) {
            }
        }
        // A refused schedule leaves no job behind.
        assertEquals("", list());
    }

    @Test
    public void stoppedServiceOffersNoActivitiesAndRestartsWithANewScheduler() throws Exception {
        // Autostart leaves the service running, state 1.
        assertEquals(1, service.getState());
        service.stop();
        assertEquals(0, service.getActivities().length);
        service.start();
        // After the restart, five activities are offered again.
        assertEquals(5, service.getActivities().length);
        Date tomorrow = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        // The restarted service accepts new jobs.
        run("com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity", schedule("after-restart", WRITE, tomorrow, ""));
        assertTrue(list().contains("name=after-restart"));
    }
}
