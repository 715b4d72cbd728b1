/*
 * Clears the Quartz scheduler after a yes/no confirmation. getInputTemplate supplies a false
 * boolean with a title and an "Are you sure?" label. execute reads the answer back, unschedules
 * every trigger in every trigger group, then deletes every job in every job group. An unconfirmed
 * request and a finished removal return the same true result stream.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.Style;
import com.ixnovia.marshalling.objects.editors.BooleanObjectEditor;

import java.awt.Component;
import java.io.InputStream;

import org.quartz.SchedulerException;

public class RemoveAllActivity implements ExecutableActivity
{
    final QuartzSchedulerService scheduler;

    public RemoveAllActivity(QuartzSchedulerService scheduler)
    {
        this.scheduler=scheduler;
    }

    public InputStream getInputTemplate(Active target) throws
        ExecutableActivityException,MarshallingException
    {
        // Starts from false, so the user must switch it on before anything is removed.
        BooleanObject proceed=MarshallingUtils.getFalse();
        Style bs=new Style();
        bs.setTitle("Remove all jobs and triggers.");
        proceed=(BooleanObject)bs.annotate(proceed);
        proceed=(BooleanObject)AnnotatedObjectFactory.
            annotate(proceed,"Are you sure?");
        return MarshallingUtils.createMarshallStream(proceed);
    }

    public InputStream execute(Active target,InputStream input) throws
        ExecutableActivityException,MarshallingException
    {
        try
        {
            BooleanObject proceed=(BooleanObject)UnmarshallFactory.
                newInstance().unmarshall(input);
            // A false answer returns without touching the scheduler.
            if(!proceed.getBoolean())
                return BooleanObjectEditor.getTrueResultStream();
            // Triggers go first, group by group, and jobs second. Group and name lists are fetched
            // fresh at each step, so the second pass sees only what is left after the first.
            String[] tgrps=scheduler.scheduler.getTriggerGroupNames();
            for(int i=0;i<tgrps.length;i++)
            {
                String tgrp=tgrps[i];
                String[] triggers=scheduler.scheduler.getTriggerNames(tgrp);
                for(int j=0;j<triggers.length;j++)
                {
                    String trigger=triggers[j];
                    scheduler.scheduler.unscheduleJob(trigger,tgrp);
                }
            }
            // This pass removes jobs still stored after the trigger pass, including jobs that
            // never had a trigger.
            String[] jgrps=scheduler.scheduler.getJobGroupNames();
            for(int i=0;i<jgrps.length;i++)
            {
                String jgrp=jgrps[i];
                String[] jobs=scheduler.scheduler.getJobNames(jgrp);
                for(int j=0;j<jobs.length;j++)
                {
                    String job=jobs[j];
                    scheduler.scheduler.deleteJob(job,jgrp);
                }
            }
            return BooleanObjectEditor.getTrueResultStream();
        }
        catch(SchedulerException e)
        {
            // A failure stops the removal midway, and anything removed before it stays removed.
            throw new ExecutableActivityException(e);
        }
    }

    public boolean requiresInput(Active target)
    {
        return true;
    }

    public boolean producesOutput(Active target)
    {
        return true;
    }

    /**
     * Both the confirmation input and the result are marshalled objects.
     */
    public boolean requiresMarshalling()
    {
        return true;
    }

    public ActivityTool getActivityTool(
        Component parentComponent,
        ActivityEditor activityEditor
    )
    {
        return null;
    }

    public String getName()
    {
        return "Remove All Jobs And Triggers";
    }

    public String getDescription()
    {
        return "Removes All Jobs And Triggers";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz.RemoveAll";
    }
}
