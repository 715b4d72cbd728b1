/*
 * Quartz entry point that reads the link, activity name, arguments and credentials from the job's
 * data map and hands them to the inherited call. Any failure is rethrown as JobExecutionException,
 * the exception type Quartz expects from a job.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.security.UserCredentials;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ActivityJob extends ActivityCaller implements Job
{
    /**
     * Keys into the job data map; whoever schedules the job must store its values under these same
     * names.
     */
    public static final String
        LINK_PROP="link",
        ACTIVITY_PROP="activity",
        ARGUMENTS_PROP="arguments",
        USER_CREDENTIALS_PROP="credentials"
    ;

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        JobDetail jd=context.getJobDetail();
        ActiveSessionLink link=
            (ActiveSessionLink)jd.getJobDataMap().get(LINK_PROP);
        String activity=jd.getJobDataMap().getString(ACTIVITY_PROP);
        // Arguments are read with getString, so the value stored under this key must be a String
        // or null.
        Object arguments=jd.getJobDataMap(). getString(ARGUMENTS_PROP);
        UserCredentials uc=(UserCredentials)jd.getJobDataMap().
            get(USER_CREDENTIALS_PROP);
        try
        {
            call(new Descriptor(link,activity,arguments),uc);
        }
        catch(Exception e)
        {
            throw new JobExecutionException(e);
        }
    }
}
