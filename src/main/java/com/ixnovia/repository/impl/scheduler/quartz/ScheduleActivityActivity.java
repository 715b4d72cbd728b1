/*
 * Builds a form for scheduling an executable activity with Quartz and, when run, turns the filled
 * form into a one-shot Quartz job. getInputTemplate marshals a data object with six labelled
 * fields: job name, job group, an activity id picked from the current document's executable
 * activities, a cron flag, a start time and arguments. execute unmarshals that object, reads the
 * fields back by the same labels, checks that the chosen activity is executable, and registers a
 * JobDetail for ActivityJob with a SimpleTrigger at the parsed time. The scheduler service passed
 * in is shared state: its session supplies the document and credentials, and its Quartz scheduler
 * receives the job.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.StringObjectEditStyles;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.Component;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class ScheduleActivityActivity implements ExecutableActivity {

    /**
     * These six labels annotate the template fields and are also the keys execute uses to read
     * them back, so changing one affects both the form and the lookup.
     */
    public static final String JOB_NAME = "Job name";

    public static final String JOB_GROUP = "Job group";

    public static final String ACTIVITY_ID = "Activity id";

    public static final String CRON_FORMAT = "Cron format";

    public static final String WHEN = "When";

    public static final String ARGUMENTS = "Arguments";

    /**
     * Service whose random, session and scheduler fields are read here: random for default job
     * names, session for the current document and credentials, and scheduler for registering jobs.
     */
    final QuartzSchedulerService scheduler;

    public ScheduleActivityActivity(QuartzSchedulerService scheduler) {
        this.scheduler = scheduler;
    }

    public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {

        // create inputs
        // create job name
        String jobNameText = "A" + scheduler.random.nextInt();
        // The default job name is the letter A followed by the next int from the service's random,
        // e.g. A12345; reusing a name already in the group makes scheduleJob fail with a
        // SchedulerException.
        StringObject jobName = MarshallingUtils.newStringObject(jobNameText);
        jobName = (StringObject)AnnotatedObjectFactory.annotate(jobName, JOB_NAME);

        // create job group
        String jobGroupText = "Scheduled activities";
        StringObject jobGroup = MarshallingUtils.newStringObject(jobGroupText);
        jobGroup = (StringObject)AnnotatedObjectFactory.annotate(jobGroup, JOB_GROUP);

        // create activity id
        StringObject actId = MarshallingUtils.newStringObject("");
        actId = (StringObject)AnnotatedObjectFactory.annotate(actId, ACTIVITY_ID);
        // Choices for the activity id come from the executable activities of the session's current
        // document, while the field itself starts empty until one is picked.
        Collection acts = RepositoryUtils.getExecutableActivitiesIds(scheduler.session.getCurrentDocument());
        StringObjectEditStyles.ChoiceStyle choiceStyle = StringObjectEditStyles.newChoiceStyle(acts);
        actId = (StringObject)choiceStyle.annotate(actId);

        // create cron flag
        BooleanObject cron = MarshallingUtils.getFalse();
        cron = (BooleanObject)AnnotatedObjectFactory.annotate(cron, CRON_FORMAT);

        // create when the activity if to be executed
        Date date = new Date();
        // The default start time is now, rendered with SimpleDateFormat's default locale pattern;
        // the calendar style attached below carries the format that execute later uses to parse
        // this text.
        StringObject when = MarshallingUtils.newStringObject(new SimpleDateFormat().format(date));
        when = (StringObject)AnnotatedObjectFactory.annotate(when, WHEN);
        StringObjectEditStyles.CalendarStyle calendarStyle = StringObjectEditStyles.newCalendarStyle(date);
        when = (StringObject)calendarStyle.annotate(when);

        // create arguments handed to the activity
        StringObject args = MarshallingUtils.newStringObject("");
        args = (StringObject)AnnotatedObjectFactory.annotate(args, ARGUMENTS);

        // create full input data object with job name, group, date, cron, activity id and arguments
        DataObject dataObject = MarshallingUtils.newDataObject(new Object[] { jobName, jobGroup, actId, cron, when, args });

        // The field order here only sets the order of the form, because execute looks each field
        // up by its label.
        return MarshallingUtils.createMarshallStream(dataObject);
    }

    /**
     * The input must unmarshal to a DataObject that carries the fields labelled as in
     * getInputTemplate; nothing is scheduled until every value has been read.
     */
    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
        // get data object
        DataObject dataObject = (DataObject)UnmarshallFactory.newInstance().unmarshall(input);

        // get job name
        String jobName = dataObject.getObject(JOB_NAME).toString();

        // get job group
        String jobGroup = dataObject.getObject(JOB_GROUP).toString();

        // get activity id
        String actId = dataObject.getObject(ACTIVITY_ID).toString();

        // get cron flag
        boolean cron = ((BooleanObject)dataObject.getObject(CRON_FORMAT)).getBoolean().booleanValue();

        // get when
        StringObject when = (StringObject)dataObject.getObject(WHEN); 

        // get arguments
        String args = dataObject.getObject(ARGUMENTS).toString();

        try {
            // get the activity by id in current document folder
            RepositoryDocument doc = scheduler.session.getCurrentDocument();
            // The id is resolved against the session's current document at scheduling time, and an
            // unknown id ends up as an ExecutableActivityException through the catch below.
            Activity act = doc.getActivity(actId);

            // make sure that is an executable activity
            if(!(act instanceof ExecutableActivity)) {
                // Other activity types are refused before any job is created or registered.
                throw new ExecutableActivityException("Activity " + actId + " is not an instance of " + ExecutableActivity.class.getName());
            }

            // create job
            JobDetail jobDetail = new JobDetail(jobName, jobGroup, ActivityJob.class);

            // put the link, activity id, arguments and credentials inside job data map
            jobDetail.getJobDataMap().put("link", doc.createDocumentLink());
            // JobDataMap entries are stored with the job and are available when it fires: a link
            // to the current document, the activity id, the raw argument text and the session's
            // credentials.
            jobDetail.getJobDataMap().put("activity", actId);
            jobDetail.getJobDataMap().put(ActivityJob.ARGUMENTS_PROP, args);
            jobDetail.getJobDataMap().put(ActivityJob.USER_CREDENTIALS_PROP, scheduler.session.getConfiguration().getCredentials());

            // create trigger
            StringObjectEditStyles.CalendarStyle style = (StringObjectEditStyles.CalendarStyle)StringObjectEditStyles.getStyle(when);
            // The date is parsed with the calendar style's format, not with the SimpleDateFormat
            // that filled the default, and text that does not match raises ParseException.
            DateFormat format = style.getFormat();
            Date date = format.parse(when.toString());
            // A SimpleTrigger given only a start time fires once at that time; its name and group
            // extend the job's, so job A42 in Scheduled activities gets trigger "A42 trigger" in
            // group "Scheduled activities trigger group".
            Trigger trigger = new SimpleTrigger(jobName + " trigger", jobGroup + " trigger group", date);

            // schedule job
            scheduler.scheduler.scheduleJob(jobDetail, trigger);

        } catch (NoSuchActivityException e) {
            // Each of the three checked failures is rethrown as an ExecutableActivityException
            // with the original as its cause, so callers handle a single type.
            throw new ExecutableActivityException(e);
        } catch (SchedulerException e) {
            throw new ExecutableActivityException(e);
        } catch (ParseException e) {
            throw new ExecutableActivityException(e);
        }

        // A marshalled true only means the job was registered; the activity itself runs later,
        // when the trigger fires.
        return MarshallingUtils.createMarshallStream(MarshallingUtils.getTrue());
    }

    /**
     * The form from getInputTemplate is always required and a result is always produced, whatever
     * the target is.
     */
    public boolean requiresInput(Active target) {
        return true;
    }

    public boolean producesOutput(Active target) {
        return true;
    }

    public boolean requiresMarshalling() {
        return true;
    }

    /**
     * No custom editing tool is offered, so null is returned for every editor.
     */
    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return null;
    }

    public String getName() {
        return "Schedule executable activities";
    }

    public String getDescription() {
        return "Schedules executable activities";
    }

    public String getId() {
        return "com.ixnovia.repository.impl.scheduler.quartz.ScheduleActivity";
    }
}
