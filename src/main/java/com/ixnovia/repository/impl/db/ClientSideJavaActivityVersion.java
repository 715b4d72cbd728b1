/*
 * Wraps an activity class that is loaded by name through a repository-backed class loader, and
 * forwards each activity call except getId to an instance of that class. The constructor only
 * builds the loader. Loading and instantiation happen in getActivity on each call, so a wrong
 * class name shows up only at first use, as IllegalStateException. execute can point System.out at
 * an OutputStream found in the target's table metadata while the activity runs, and restores it
 * afterwards.
 */
package com.ixnovia.repository.impl.db;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.TableMetadata;
import com.ixnovia.repository.ClassVersionManager;
import com.ixnovia.repository.RepositoryClassLoader;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * Java activity whose class is loaded from the repository
 * within a {@link RepositoryClassLoader}.
 */
public class ClientSideJavaActivityVersion implements ExecutableActivity, Serializable {
	/**
	 * The loader's parent is the context class loader of the thread that built this object, not of
	 * the thread that later runs the activity.
	 */
	private ClassLoader cl;
	final String activityId;
	/**
	 * Overwritten by every getActivity call and only ever returned from it.
	 */
	private ExecutableActivity activity;
	
	/**
	 * base.createDocumentLink() is called here, so the folder must be reachable when the object is
	 * built, but the activity class is not loaded yet.
	 */
	public ClientSideJavaActivityVersion(String id, RepositoryFolder base, ClassVersionManager cvm) 
	throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        activityId = id;
        cl = new RepositoryClassLoader(
        		Thread.currentThread().getContextClassLoader(),
        		base.createDocumentLink(),
        		cvm);
    }

    /**
     * Loads activityId through cl and creates it with its no-argument constructor on every call,
     * so no state carries over between calls. Any failure is logged and rethrown as
     * IllegalStateException holding only the message.
     */
    private ExecutableActivity getActivity() {
        try {
            Class cls = cl.loadClass(activityId);
            activity = (ExecutableActivity) cls.newInstance();
            return activity;
        } catch(Exception e) {
        	Log.err(e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    
    /**
     * Turns an exception into a marshalled throwable stream that can stand in place of a normal
     * result.
     */
    protected InputStream handleException(Exception e) throws MarshallingException {
        Log.err(e);
        return MarshallingUtils.createMarshallStream(MarshallingUtils.newThrowableObject(e));
    }    

    public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
        return getActivity().getInputTemplate(target);
    }

    /**
     * The target's metadata may name an OutputStream under
     * com.ixnovia.activity.script_output_stream. A value of any other type aborts with
     * IllegalArgumentException before the activity runs.
     */
    public InputStream execute(Active target, InputStream input) 
	throws ExecutableActivityException, MarshallingException {
        
    	PrintStream clientWriter = null;
    	if (target instanceof Annotated) {
            Object annot = ((Annotated)target).getAnnotation();
            if (annot instanceof TableMetadata) {
                Object script_os = ((TableMetadata)annot).getObject("com.ixnovia.activity.script_output_stream");
                if (script_os != null) {
                	if (!(script_os instanceof OutputStream) )
                		{
                		System.out.println("Script os:"+script_os);
                		throw new IllegalArgumentException("Invalid instance for script output stream found in target's metadata");
                		}
                	clientWriter = new PrintStream((OutputStream)script_os);
                }
            }
    	}
    	
        // System.out is process-wide, so it is saved and replaced only when a client stream
        // exists. It is put back in finally even if the activity throws.
        PrintStream savedPrintStream=null;
        if (clientWriter!=null) {
        	savedPrintStream = System.out;
        	System.setOut(clientWriter);
        }
        try {
        	return getActivity().execute(target, input);        	
        }
        finally {    
        	if (clientWriter!=null) {
        		// Closing the PrintStream also closes the OutputStream stored in the metadata, so
        		// that stream is finished after one run.
        		clientWriter.close(); 
        		assert savedPrintStream!=null;
        		System.setOut(savedPrintStream);
        	}
        }
    }

    /**
     * Like the other delegating methods below, this builds a new activity instance through
     * getActivity before answering.
     */
    public boolean requiresInput(Active target) {
        return getActivity().requiresInput(target);
    }

    public boolean producesOutput(Active target) {
        return getActivity().producesOutput(target);
    }

    public boolean requiresMarshalling() {
        return getActivity().requiresMarshalling();
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {
        return getActivity().getActivityTool(parentComponent, activityEditor);
    }

    public String getName() {
        return getActivity().getName();
    }

    public String getDescription() {
        return getActivity().getDescription();
    }

    /**
     * Returns the class name given at construction, without loading the class.
     */
    public String getId() {
        return activityId;
    }
}
