/*
 * Deletes one chosen Quartz job. getInputTemplate offers a string choice of labels such as
 * "job=backup group=DEFAULT", built from every job group. execute rebuilds the same label map,
 * looks up the submitted label and deletes the job it names. Unknown labels and scheduler errors
 * during execute come back as a marshalled throwable, and a successful delete returns a marshalled
 * true.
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

public class RemoveJobActivity implements ExecutableActivity
{
    final QuartzSchedulerService scheduler;

    public RemoveJobActivity(QuartzSchedulerService scheduler)
    {
        this.scheduler=scheduler;
    }

    public InputStream getInputTemplate(Active target) throws
        ExecutableActivityException,MarshallingException
    {
        try
        {
            // Starts empty; the choice style offers the current job labels as the options.
            StringObject job=MarshallingUtils.newStringObject("");
            StringObjectEditStyles.ChoiceStyle chs=
                StringObjectEditStyles.newChoiceStyle(
                    prepareJobList().keySet()
                );
            job=(StringObject)chs.annotate(job);
            job=(StringObject)AnnotatedObjectFactory.annotate(job,"Job");
            return MarshallingUtils.createMarshallStream(job);
        }
        catch(SchedulerException e)
        {
            throw new ExecutableActivityException(e);
        }
    }

    /**
     * Maps each display label to a {name, group} pair, so execute can recover both parts without
     * parsing the label. For example, job "backup" in group "DEFAULT" maps "job=backup
     * group=DEFAULT" to {"backup","DEFAULT"}.
     */
    private Map prepareJobList() throws SchedulerException
    {
        Map map=new HashMap();
        String[] groups=scheduler.scheduler.getJobGroupNames();
        for(int i=0;i<groups.length;i++)
        {
            String group=groups[i];
            String[] jobs=scheduler.scheduler.getJobNames(group);
            for(int j=0;j<jobs.length;j++)
            {
                String job=jobs[j];
                map.put(
                    "job="+job+" group="+group,
                    new String[]{job,group}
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
            // The map is rebuilt rather than cached, so a job deleted after the template was shown
            // is reported as missing instead of being acted on.
            String[] descr=(String[])prepareJobList().get(job.toString());
            if(descr==null)
            {
                Exception e=new IllegalArgumentException("No such job "+job.toString());
                return MarshallingUtils.createMarshallStream(
                    MarshallingUtils.newThrowableObject(e)
                );
            }
            // descr[0] is the job name and descr[1] its group, as stored by prepareJobList.
            scheduler.scheduler.deleteJob(descr[0],descr[1]);
            return MarshallingUtils.createMarshallStream(
                MarshallingUtils.getTrue()
            );
        }
        catch(SchedulerException e)
        {
            // Unlike getInputTemplate, execute logs scheduler errors and returns them as output,
            // so the caller gets a throwable object rather than an exception.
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
        return "Remove Job";
    }

    public String getDescription()
    {
        return "Removes job";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz.RemoveJob";
    }
}
