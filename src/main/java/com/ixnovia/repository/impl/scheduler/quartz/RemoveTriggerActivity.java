/*
 * Unschedules one chosen Quartz trigger. getInputTemplate offers a string choice of labels such as
 * "trigger=nightly group=DEFAULT", built from every trigger group. execute rebuilds the same label
 * map, looks up the submitted label and unschedules the trigger it names. Unknown labels and
 * scheduler errors during execute come back as a marshalled throwable, and success returns a
 * marshalled true.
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
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.quartz.SchedulerException;

public class RemoveTriggerActivity implements ExecutableActivity
{
    final QuartzSchedulerService scheduler;

    public RemoveTriggerActivity(QuartzSchedulerService scheduler)
    {
        this.scheduler=scheduler;
    }

    public InputStream getInputTemplate(Active target) throws
        ExecutableActivityException,MarshallingException
    {
        try
        {
            // Starts empty; the choice style offers the current trigger labels as the options.
            StringObject job=MarshallingUtils.newStringObject("");
            StringObjectEditStyles.ChoiceStyle chs=
                StringObjectEditStyles.newChoiceStyle(prepareTriggerList().
                keySet());
            job=(StringObject)chs.annotate(job);
            job=(StringObject)AnnotatedObjectFactory.annotate(job,"Trigger");
            return MarshallingUtils.createMarshallStream(job);
        }
        catch(SchedulerException e)
        {
            throw new ExecutableActivityException(e);
        }
    }

    /**
     * Maps each display label to a {trigger, group} pair. For example, trigger "nightly" in group
     * "DEFAULT" maps "trigger=nightly group=DEFAULT" to {"nightly","DEFAULT"}.
     */
    private Map prepareTriggerList() throws SchedulerException
    {
        Map map=new HashMap();
        String[] groups=scheduler.scheduler.getTriggerGroupNames();
        for(int i=0;i<groups.length;i++)
        {
            String group=groups[i];
            String[] triggers=scheduler.scheduler.getTriggerNames(group);
            for(int j=0;j<triggers.length;j++)
            {
                String trigger=triggers[j];
                map.put(
                    "trigger="+trigger+" group="+group,
                    new String[]{trigger,group}
                );
            }
        }
        return map;
    }

    public InputStream execute(Active target,InputStream input) throws
        ExecutableActivityException,MarshallingException
    {
        try
        {
            StringObject job=(StringObject)UnmarshallFactory.newInstance().
                unmarshall(input);
            // Rebuilding the map means a trigger removed after the template was shown is reported
            // as missing.
            String[] descr=(String[])prepareTriggerList().get(job.toString());
            if(descr==null)
            {
                Exception e=new IllegalArgumentException("No such trigger "+job.toString());
                return MarshallingUtils.createMarshallStream(
                    MarshallingUtils.newThrowableObject(e)
                );
            }
            // unscheduleJob takes the trigger's name and group, so it removes only this trigger.
            scheduler.scheduler.unscheduleJob(descr[0],descr[1]);
            return MarshallingUtils.createMarshallStream(
                MarshallingUtils.getTrue()
            );
        }
        catch(SchedulerException e)
        {
            // Scheduler errors are logged and returned as a marshalled throwable instead of being
            // thrown.
            Log.err(e);
            return MarshallingUtils.createMarshallStream(
                MarshallingUtils.newThrowableObject(e)
            );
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
        return "Remove Trigger";
    }

    public String getDescription()
    {
        return "Removes trigger";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz.RemoveTrigger";
    }
}
