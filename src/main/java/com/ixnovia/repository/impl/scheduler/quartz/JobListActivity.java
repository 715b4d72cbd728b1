/*
 * Builds a plain-text listing of every job the Quartz scheduler holds, with each job's triggers
 * and their start and end times. It walks job groups, then job names, then each job's triggers,
 * collecting one text block per job, and returns the result as UTF-8 bytes. It reads the owning
 * service's scheduler field directly, so that field must already be set when execute runs.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class JobListActivity implements ExecutableActivity
{
    final QuartzSchedulerService scheduler;

    public JobListActivity(QuartzSchedulerService scheduler)
    {
        this.scheduler=scheduler;
    }

    public InputStream getInputTemplate(Active target) throws
        ExecutableActivityException,MarshallingException
    {
        return null;
    }

    public InputStream execute(Active target,InputStream input) throws
        ExecutableActivityException,MarshallingException
    {
        try
        {
            // sb collects finished job blocks, and line holds the block for the current job; line
            // is reassigned at the start of each job.
            StringBuffer sb=new StringBuffer();
            // No pattern is given, so dates use the default locale's short date and time format.
            SimpleDateFormat sdf=new SimpleDateFormat();
            String line="";
            String[] groups=scheduler.scheduler.getJobGroupNames();
            for(int i=0;i<groups.length;i++)
            {
                String group=groups[i];
                String[] jobs=scheduler.scheduler.getJobNames(group);
                for(int j=0;j<jobs.length;j++)
                {
                    String job=jobs[j];
                    // A failure for one job is logged, and " !error! " is added after whatever
                    // part of that job's block was already built; the listing then goes on with
                    // the next job.
                    try
                    {
                        // A block reads like "name=backup\tgroup=DEFAULT\t<description>\n" and
                        // then one line per trigger, such as " nightly start=<date> end=n/a\n"; a
                        // job with no description shows "null".
                        line="name="+job+"\tgroup="+group;
                        JobDetail jd=scheduler.scheduler.getJobDetail(
                            job,group
                        );
                        line+="\t"+jd.getDescription()+"\n";
                        Trigger[] triggers=scheduler.scheduler.
                            getTriggersOfJob(job,group);
                        for(int k=0;k<triggers.length;k++)
                        {
                            Trigger trigger=triggers[k];
                            Date st=trigger.getStartTime();
                            Date et=trigger.getEndTime();
                            line+=" "+trigger.getName()+
                                " start="+(st==null ? "n/a" : sdf.format(st))+
                                " end="+(et==null ? "n/a" : sdf.format(et))+"\n";
                        }
                    }
                    catch(Exception e)
                    {
                        Log.err(e);
                        line+=" !error! \n";
                    }
                    sb.append(line);
                }
            }
            return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        }
        catch(SchedulerException e)
        {
            // Only failures while listing group or job names reach here, and they end the whole
            // listing; per-job failures are handled inside the loop.
            throw new ExecutableActivityException(e);
        }
        catch(UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    public boolean requiresInput(Active target)
    {
        return false;
    }

    public boolean producesOutput(Active target)
    {
        return true;
    }

    /**
     * The output is raw UTF-8 text, not a marshalled object.
     */
    public boolean requiresMarshalling()
    {
        return false;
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
        return "Scheduled Jobs List";
    }

    public String getDescription()
    {
        return "Lists scheduled jobs";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz.ListJobs";
    }
}
