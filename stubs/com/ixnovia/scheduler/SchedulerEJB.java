package com.ixnovia.scheduler;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Stand-in for the scheduler bean that the EJB container deploys under the JNDI name "scheduler"
 * (TaskScheduler.TASK_SCHEDULER_SERVICE_JNDI_PATH), whose calls SchedulerStubFactory forwards by
 * name. No such bean is in the tree. This one runs the Scheduler methods that
 * QuartzSchedulerService and its activities call on the container's Quartz scheduler: Quartz's
 * defaults overlaid with the org.quartz.* entries of the bean's environment (the system properties
 * during a bean call). Deploy it with util.ejbmocks.StatelessSBHomeFactory as
 * (SchedulerEJB.Home, SchedulerEJB.RemoteScheduler, SchedulerEJB).
 */
public class SchedulerEJB implements SessionBean {

    public interface Home extends EJBHome {
        public RemoteScheduler create() throws RemoteException, CreateException;
    }

    public interface RemoteScheduler extends EJBObject, Scheduler {
    }

    public void ejbCreate() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }

    public void setSessionContext(SessionContext sessionContext) {
    }

    /**
     * The scheduler of the configured name; Quartz keeps one per name, so every bean instance
     * reaches the same one until it is shut down.
     */
    private Scheduler scheduler() throws SchedulerException {
        Properties props = new Properties();
        try {
            props.load(StdSchedulerFactory.class.getResourceAsStream("/org/quartz/quartz.properties"));
        } catch (java.io.IOException e) {
            throw new EJBException(e);
        }
        for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("org.quartz."))
                props.setProperty(name, System.getProperty(name));
        }
        return new StdSchedulerFactory(props).getScheduler();
    }

    public void start() throws SchedulerException {
        scheduler().start();
    }

    public void pause() throws SchedulerException {
        scheduler().pause();
    }

    public void shutdown() throws SchedulerException {
        scheduler().shutdown();
    }

    public Date scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
        return scheduler().scheduleJob(jobDetail, trigger);
    }

    public boolean unscheduleJob(String triggerName, String groupName) throws SchedulerException {
        return scheduler().unscheduleJob(triggerName, groupName);
    }

    public boolean deleteJob(String jobName, String groupName) throws SchedulerException {
        return scheduler().deleteJob(jobName, groupName);
    }

    public String[] getJobGroupNames() throws SchedulerException {
        return scheduler().getJobGroupNames();
    }

    public String[] getJobNames(String groupName) throws SchedulerException {
        return scheduler().getJobNames(groupName);
    }

    public JobDetail getJobDetail(String jobName, String groupName) throws SchedulerException {
        return scheduler().getJobDetail(jobName, groupName);
    }

    public Trigger[] getTriggersOfJob(String jobName, String groupName) throws SchedulerException {
        return scheduler().getTriggersOfJob(jobName, groupName);
    }

    public String[] getTriggerGroupNames() throws SchedulerException {
        return scheduler().getTriggerGroupNames();
    }

    public String[] getTriggerNames(String groupName) throws SchedulerException {
        return scheduler().getTriggerNames(groupName);
    }
}
