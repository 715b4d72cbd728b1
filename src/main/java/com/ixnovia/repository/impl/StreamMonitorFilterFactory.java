/*
 * Creates the pass-through monitor filters for a chain and exposes one configurable switch, the
 * monitor flag, through a marshalled activity. Each filter it creates keeps a reference to this
 * factory, and the output filter reads monitor each time it builds a stream, so a change affects
 * only output streams built afterwards. The Configurator inner class reads and writes that same
 * flag: getInputTemplate marshals its current value as a parameter named Monitor, and execute
 * reads such a parameter back and stores it.
 */
package com.ixnovia.repository.impl;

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
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.repository.FilterConfigurator;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.InputStream;

/**
 * This {@link FilterFactory filter factory} passes the input and output
 * streams through unchanged, so that they can be monitored.
 */
public class StreamMonitorFilterFactory implements FilterFactory
{
	/**
	 * The same alias names this factory and every filter it creates.
	 */
	final  String           alias= "Stream monitor";
	FilterManager           man;
	/**
	 * Package-private and true by default, so output streams get the divert-capable wrapper until
	 * the configurator turns it off.
	 */
	boolean                 monitor= true;
	/**
	 * A non-static inner instance bound to this factory, so its setMonitor changes this factory's
	 * monitor field.
	 */
	private FilterConfigurator config=  new Configurator ();
	
	public StreamMonitorFilterFactory ()
		{
	}
	
	public InputFilter createInputFilter (InputFilterChain chain)
		{
		return new StreamMonitorInputFilter (this, chain, alias);
	}
	
	public OutputFilter createOutputFilter (OutputFilterChain chain)
		{
		return new StreamMonitorOutputFilter (this, chain, alias);
	}
	
	public String getAlias ()
		{
		return alias;
	}
	
	public FilterManager getManager ()
		{
		return man;
	}
	
	public void setManager (FilterManager manager)
		{
		man= manager;
	}
	
	public FilterConfigurator getConfigurator ()
	{
		return config;
	}
	
	public ExecutableActivity[] getActivities ()
	{
		// A new array on each call, holding the single configurator instance that getConfigurator
		// also returns.
		return new ExecutableActivity[] { config };
	}
	
	class Configurator implements FilterConfigurator
	{
		final static String MONITOR_PARAM= "Monitor";
		
		public InputStream getInputTemplate (Active target) throws ExecutableActivityException, MarshallingException
		{
			// Takes a snapshot of the current flag as the default the caller sees; for example,
			// with monitor true the template carries a true value annotated Monitor.
			BooleanObject monitorParam= MarshallingUtils.getBooleanObject (monitor);
			
			monitorParam= (BooleanObject) AnnotatedObjectFactory.annotate (monitorParam, MONITOR_PARAM);
			
			DataObject                   dobj=         MarshallingUtils.newDataObject (new Object[] { monitorParam });
			return MarshallingUtils.createMarshallStream (dobj, "UTF-8");
		}
		
		public InputStream execute (Active target, InputStream input) throws ExecutableActivityException, MarshallingException
		{
			try
			{
				// A failure here, such as input that is not a DataObject or a Monitor entry that
				// is not a BooleanObject, throws and lands in the catch below.
				DataObject dobj= (DataObject) UnmarshallFactory.newInstance ().unmarshall (input);
				
				// This local shadows the outer monitor field, but setMonitor still writes the
				// field of the enclosing factory.
				BooleanObject monitor= (BooleanObject) dobj.get (MONITOR_PARAM);
				setMonitor (monitor.getBoolean ());
				
				// Success is reported as a marshalled true annotated OK, matching producesOutput,
				// which always answers true.
				return MarshallingUtils.createMarshallStream (AnnotatedObjectFactory.annotate (BooleanObjectImpl.TRUE,
				    "OK"));
			}
			catch (Exception e)
			{
				// Errors go back to the caller as a marshalled throwable object; the original
				// exception is thrown, wrapped in ExecutableActivityException, only when
				// marshalling that object fails.
				try
				{
					return handleException (e);
				}
				catch (MarshallingException e1)
				{
					throw new ExecutableActivityException (e);
				}
			}
		}
		
		public void setMonitor (boolean on)
			{
			monitor= on;
		}
		
		public boolean requiresInput (Active target)
	    {
	    	return true;
	    }
	    
	    public boolean producesOutput (Active target)
	    {
	    	return true;
	    }
	    
	    public boolean requiresMarshalling ()
	    {
	    	return true;
	    }
	    
	    public ActivityTool getActivityTool (Component parentComponent, ActivityEditor activityEditor)
	    {
	    	return null;
	    }
		
		public String getName ()
		{
			return "Stream monitor config";
		}
		
		public String getDescription ()
		{
			return "Monitors document input and output stream and notifies the session listeners if the document content is touched.";
		}
		
		public String getId ()
	    {
	    	return "com.ixnovia.repository.content_filters.monitor.config";
	    }
	    
	    InputStream handleException (Exception e) throws MarshallingException
	    {
	    	Log.err (e);
	    	// Logs before marshalling, so the error is recorded even if this marshalling then
	    	// fails.
	    	return MarshallingUtils.createMarshallStream (MarshallingUtils.newThrowableObject (e));
	    }
	}
}
