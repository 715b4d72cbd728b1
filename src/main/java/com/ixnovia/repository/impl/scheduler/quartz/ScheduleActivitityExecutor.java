/*
 * Task executor that runs an activity through the inherited call, taking the Descriptor from the
 * task's initial data.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.security.UserCredentials;
import com.ixnovia.tasks.Executor;
import com.ixnovia.tasks.Task;

import java.io.Serializable;

public class ScheduleActivitityExecutor extends ActivityCaller implements Executor,Serializable
{
    public Object execute(Task task,UserCredentials uc,Object initialData) throws Exception
    {
        // initialData must be a Descriptor: anything else throws ClassCastException, and null
        // fails on the first read inside call.
        return call((Descriptor)initialData,uc);
    }
}
