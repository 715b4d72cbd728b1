/*
 * Wraps a Quartz scheduler as a service that can be started, stopped, paused and resumed, and
 * offers the scheduling activities while it runs. The scheduler is built lazily from the
 * configuration's properties, either through a remote stub or a local StdSchedulerFactory. The
 * activities it hands out read its scheduler field directly. The state field records only the last
 * control call made, not the scheduler's actual condition.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.Service;
import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.scheduler.SchedulerStubFactory;

import java.rmi.RemoteException;
import java.util.Random;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzSchedulerService implements Service
{
    QuartzSchedulerServiceConfig config;
    RepositoryHandler session;
    int state=NOT_STARTED;
    /**
     * Null until first use and again after stop; the activities in this package read it directly.
     */
    Scheduler scheduler;
    Random random=new Random();

    /**
     * The session and config are cast to their concrete types, so other implementations fail here
     * with ClassCastException.
     */
    public QuartzSchedulerService(ActiveSession session,ServiceConfiguration config) throws
        SchedulerException
    {
        this.session=(RepositoryHandler)session;
        this.config=(QuartzSchedulerServiceConfig)config;
        // With autostart on, the constructor starts the scheduler, so a failed start propagates
        // out of construction.
        if(this.config.getAutostart())
            start();
    }

    /**
     * Creates the scheduler once and caches it. With the ejb flag set, the stub factory is used
     * and its checked naming, creation and remote errors are rethrown unchecked. Otherwise
     * StdSchedulerFactory is initialized with the properties before it hands out a scheduler.
     */
    private Scheduler getScheduler() throws SchedulerException
    {
        if(scheduler==null)
        {
            if(config.getEjb())
            {
                try
                {
                    scheduler=SchedulerStubFactory.newStub(config. getProps());
                }
                catch(NamingException e)
                {
                    throw new RuntimeException(e);
                }
                catch(CreateException e)
                {
                    throw new RuntimeException(e);
                }
                catch(RemoteException e)
                {
                    throw new RuntimeException(e);
                }
            }
            else
            {
                StdSchedulerFactory sf=new StdSchedulerFactory(config.getProps());
                sf.initialize();
                scheduler=sf.getScheduler();
            }
        }
        return scheduler;
    }

    public void start() throws SchedulerException
    {
        // The state is set before the call, so it reads RUNNING even if starting fails.
        state=RUNNING;
        getScheduler().start();
    }

    public void stop() throws SchedulerException
    {
        state=NOT_STARTED;
        getScheduler().shutdown();
        // A Quartz scheduler cannot be restarted after shutdown, so the field is cleared and the
        // next start builds a new one.
        scheduler=null;
    }

    public void pause() throws SchedulerException
    {
        state=PAUSED;
        getScheduler().pause();
    }

    public void resume() throws SchedulerException
    {
        state=RUNNING;
        // Resuming calls start again on the same cached scheduler.
        getScheduler().start();
    }

    public int getState()
    {
        return state;
    }

    public ExecutableActivity[] getActivities()
    {
        // Activities are offered only in the RUNNING state; a paused or stopped service lists
        // none, and after stop the scheduler field they read is null.
        if(state==RUNNING)
            return new ExecutableActivity[]{
                new ScheduleActivityActivity(this),
                new JobListActivity(this),
                new RemoveJobActivity(this),
                new RemoveTriggerActivity(this),
                new RemoveAllActivity(this),
            };
        else
            return new ExecutableActivity[0];
    }

    public ServiceConfiguration getConfig()
    {
        return config;
    }

    public String getName()
    {
        return "Quartz Scheduler Service";
    }

    public String getDescription()
    {
        return "Allows activity scheduling";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz";
    }

    public String getAlias()
    {
        return config.getAlias();
    }
}
