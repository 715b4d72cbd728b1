/*
 * Runs a scheduled task end to end. A QuartzTaskScheduler with an in-memory, one-thread Quartz
 * instance schedules a job for now. The job sends its message to a queue on an embedded ActiveMQ
 * broker, and a TaskMDB listening on that queue runs the Report executor. The test plays the
 * container itself: it binds the TasksFacade home in ContextFactoryMock, sets the naming factory
 * system property, and registers the MDB as a listener before starting the connection and the
 * scheduler. Report records each run in a static blocking queue, which the test polls for up to
 * twenty seconds. The finally block stops the scheduler, closes the connection and clears the
 * property.
 */
package com.ixnovia.tasks.quartz;

import static org.junit.Assert.assertEquals;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.Executor;
import com.ixnovia.tasks.Task;
import com.ixnovia.tasks.TaskMDB;
import com.ixnovia.tasks.TasksFacade;
import com.ixnovia.tasks.TasksFacadeEJB;
import com.ixnovia.tasks.TasksFacadeHome;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;
import com.ixnovia.util.ejbmocks.StatelessSBHomeFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * QuartzTaskScheduler fires a TaskJob that sends the TaskDescription to a
 * JMS queue of an embedded ActiveMQ broker (vm transport, no persistence); TaskMDB, registered on
 * that queue as its container would, runs the Executor with the credentials and data.
 */
public class QuartzTaskSchedulerTest {

    /**
     * The container and the client both use this URL, so they meet on the same in-VM broker named
     * tasks, with no persistence and no JMX.
     */
    private static final String BROKER = "vm://tasks?broker.persistent=false&broker.useJmx=false";

    /** The client's queue connections, as the scheduling caller hands them to the job. */
    static class BrokerConnections implements TaskQueueConnectionFactory {
        public QueueConnection newConnection() throws JMSException {
            // Each call builds a new factory and connection on the shared broker URL.
            return new ActiveMQConnectionFactory(BROKER).createQueueConnection();
        }
    }

    /** The task's work: reports what it was run with. */
    public static class Report implements Executor {
        /**
         * The executor reaches the scheduler only as a class name, so its instance is not one the
         * test holds; this static queue carries each run back, and the test can wait on it.
         */
        static final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();

        public Object execute(Task task, UserCredentials uc, Object initialData) throws Exception {
            // Here this gives "monthly report for joe on march": the description, the credentials'
            // name and the initial data passed to schedule.
            runs.add(task.getDescription() + " for " + uc.getName() + " on " + initialData);
            return "done";
        }
    }

    @Test
    public void scheduledTaskReachesTaskMDB() throws Exception {
        // the container: the TasksFacade home in JNDI and TaskMDB on the task queue
        Properties env = new Properties(System.getProperties());
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContextFactoryMock.class.getName());
        ContextFactoryMock.setBindings(Collections.singletonMap(TasksFacade.JNDI_PATH, StatelessSBHomeFactory.newInstance()
                .createHomeObject(TasksFacadeHome.class, TasksFacade.class, TasksFacadeEJB.class, "joe", env)));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContextFactoryMock.class.getName());
        ActiveMQConnectionFactory containerFactory = new ActiveMQConnectionFactory(BROKER);
        // ActiveMQ refuses to deserialize object messages whose classes lie outside the trusted
        // packages, so the packages the scheduled message draws on are listed.
        containerFactory.setTrustedPackages(Arrays.asList("com.ixnovia", "java.lang", "java.util"));
        QueueConnection container = containerFactory.createQueueConnection();
        QuartzTaskScheduler scheduler = new QuartzTaskScheduler() {
            // The override builds a private in-memory Quartz instance with a single worker thread
            // from properties given here, instead of whatever the default loading would find.
            protected Scheduler loadScheduler() {
                Properties quartz = new Properties();
                quartz.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "QuartzTaskSchedulerTest");
                quartz.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
                quartz.setProperty("org.quartz.threadPool.threadCount", "1");
                quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
                try {
                    return new StdSchedulerFactory(quartz).getScheduler();
                } catch (SchedulerException e) {
                    // A scheduler that cannot be built ends the test as an IllegalStateException
                    // that keeps the Quartz cause.
                    throw new IllegalStateException(e);
                }
            }
        };
        try {
            QueueSession session = container.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("tasks");
            TaskMDB mdb = new TaskMDB();
            // setMessageDrivenContext and then ejbCreate follow the order an EJB container uses
            // before a bean receives messages.
            mdb.setMessageDrivenContext(null);
            mdb.ejbCreate();
            session.createReceiver(queue).setMessageListener(mdb);
            // JMS delivers to the listener only once the connection is started, and that happens
            // before the scheduler can fire.
            container.start();

            scheduler.start();
            // The start date is the current time, so the job is due as soon as the scheduler runs
            // it.
            scheduler.schedule("monthly", new Date(), queue, new BrokerConnections(), new UserCredentials("joe", "secret"),
                    Report.class.getName(), "march", "monthly report", false);
            // poll returns null after 20 seconds without a run, which fails the assertion instead
            // of hanging the build.
            assertEquals("monthly report for joe on march", Report.runs.poll(20, TimeUnit.SECONDS));
        } finally {
            // This runs even when the wait times out; clearing the property keeps the mock context
            // out of other tests.
            scheduler.stop();
            container.close();
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
