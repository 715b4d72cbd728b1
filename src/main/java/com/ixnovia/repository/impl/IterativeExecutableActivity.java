/*
 * Offers an activity whose input is a properties-style text asking for an activity name, an id, a
 * document filter and a per-document template flag, and whose execute returns the bytes of OK.
 * ActivityVisitor walks the tree below doc depth-first, taking each folder before its children,
 * and at each Active node looks for an ExecutableActivity named activityName. On a match it stores
 * the activity in a shared field, wakes one thread waiting on the visitor, and then blocks on the
 * same monitor until notified again. The walk therefore advances one match at a time, paced by
 * whichever thread waits on and notifies the visitor. VisitorThread runs that walk on its own
 * named thread.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

/**
 * Repeatedly executes the entered activity on the document and its descendants if any.
 */
public class IterativeExecutableActivity implements ExecutableActivity {

    private RepositoryDocument doc;

    /**
     * These keys match the key= lines of the template built in the constructor.
     */
    private final String ACTIVITY_NAME_PROPERTY = "activity_name";

    private final String ACTIVITY_ID_PROPERTY = "activity_id";

    private final String DOCUMENTS_FILTER_PROPERTY = "documents_filter";

    private final String INDIVIDUAL_INPUT_TEMPLATES_PROPERTY = "individual_input_templates";

    private String template;

    private ExecutableActivity processedActivity;

    private RepositoryDocument processedDocument;

    private String inputTemplate;

    private String result = "#Result:\n";


    public IterativeExecutableActivity(RepositoryDocument doc) {
        this.doc = doc;

        // Each key= line is left empty for the user to fill in, and each line starting with #
        // explains the key below it, in properties-file form.
        template = "#Repeatedly executes the entered activity on '" + this.doc.getName() + "' document and its children if any.\n";
        template += "\n";
        template += "#Enter the activity name\n";
        template += "activity_name=\n";
        template += "#Enter the activity id. It resolves an ambiguity between activities' names when it occurs\n";
        template += "activity_id=\n";
        template += "#Enter the regular expression used to decide which document will be processed. If empty no filtering happens.\n";
        template += "documents_filter=\n";
        template += "#If true there will be displayed an individual input template for each documents featuring the given activity. Default false.\n";
        template += "individual_input_templates=\n";
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return null;
    }

    public InputStream getInputTemplate(Active target) {
        // A new stream is made on each call, encoded with the platform default charset.
        return new ByteArrayInputStream(template.getBytes());
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException {
        // The input is not read; the reply is always the bytes of OK.
        return new ByteArrayInputStream("OK".getBytes());
    }

    private class ActivityVisitor implements RepositoryVisitor {

        String activityName;
        String activityId;
        String docFilter;
        boolean individualTemplates;

        /**
         * Set just before the visitor notifies, so the thread it wakes can read the matched
         * activity.
         */
        ExecutableActivity activity;

        private ExecutableActivity findActivity(RepositoryDocument doc) {

            // Only Active nodes carry activities; any other node yields null and is skipped.
            if (!(doc instanceof Active))
                return null;

            Active active = (Active) doc;
            Set activities = active.getActivities();
            for (Iterator it = activities.iterator(); it.hasNext();) {
                Activity activity = (Activity) it.next();
                if (activity instanceof ExecutableActivity) {
                    // The first ExecutableActivity in the set's iteration order whose name equals
                    // activityName wins; a null activityName matches nothing.
                    if (activity.getName().equals(activityName))
                        return (ExecutableActivity) activity;
                }
            }
            return null;
        }

        private void processActivity(ExecutableActivity act) {
            // With no match there is no handshake, so the walk moves on without blocking.
            if (act == null) {
                return;
            }

            activity = act;
            //first resume Active thread
            synchronized (this) {
                // Notify and wait are both called on this visitor's monitor, which is the one
                // synchronized on here; this handshake code depends on exactly which object is
                // locked.
                this.notify();
            }

            //then wait for activity result
            synchronized (this) {
                try {
                    // Blocks the walking thread until another thread calls notify on this visitor.
                    this.wait();
                } catch (InterruptedException e) {
                    Log.err(e);
                    // Interruption is logged and turned into an unchecked exception, which ends
                    // the whole traversal.
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }

        public void visit(RepositoryDocument doc, Object data) {
            processActivity(findActivity(doc));
        }

        public void visit(RepositoryFolder folder, Object data) {
            // The folder's own activity is handled before its children, which gives pre-order
            // processing.
            processActivity(findActivity(folder));
            folder.acceptChildren(this, data);
        }
    }

    public String getName() {
        return "IterativeActivity";
    }

    public String getDescription() {
        return "Iteratively executes an entered activity upon the document '" + doc.getName() + "'";
    }

    public String getId() {
        return "com.ixnovia.repository.impl.IterativeActivity";
    }

    public boolean requiresInput(Active target) {
        return true;
    }

    public boolean requiresMarshalling() {
        return false;
    }

    public boolean producesOutput(Active target) {
        return true;
    }

    private class VisitorThread extends Thread {
        ActivityVisitor vis;

        public VisitorThread(ActivityVisitor vis) {
            super("ActivityVisitorThread");
            this.vis = vis;
        }

        public void run() {
            // The walk starts at doc with null data, and this thread stays parked at each matched
            // node until notified.
            doc.accept(vis, null);
        }

    }

}
