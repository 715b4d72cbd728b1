/*
 * Builds input and output filters by reflection. The constructor resolves, once, a public
 * constructor on each given class taking the matching chain type and a String, rejecting either
 * class with IllegalArgumentException if absent; each create call then invokes it with the chain
 * and this factory's alias. The manager is attached later through setManager, and when no
 * configurator is given a built-in one stands in.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.FilterConfigurator;
import com.ixnovia.repository.FilterFactory;
import com.ixnovia.repository.FilterManager;
import com.ixnovia.repository.InputFilter;
import com.ixnovia.repository.InputFilterChain;
import com.ixnovia.repository.OutputFilter;
import com.ixnovia.repository.OutputFilterChain;

import java.awt.Component;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DefaultFilterFactory implements FilterFactory 
{
	
	final Class iFilterClass;
	final Class oFilterClass;
	/**
	 * Resolved once in the constructor and reused for every filter created; both are public
	 * constructors, since Class.getConstructor finds no others.
	 */
	final Constructor iFilterConstr;
	final Constructor oFilterConstr;
	final String alias;
	
	/**
	 * Not final and not set by the constructor, so getManager returns null until setManager has
	 * been called.
	 */
	FilterManager man;
    final FilterConfigurator configurator;
	
	
	public DefaultFilterFactory(Class iFilterClass, Class oFilterClass, String alias,                                 
                                FilterConfigurator configurator)
							 throws IllegalArgumentException
	{
		try
		{
			iFilterConstr = iFilterClass.getConstructor(new Class[]{InputFilterChain.class, String.class});
		}
		catch(NoSuchMethodException e)
		{
			// The reflection error becomes an unchecked IllegalArgumentException carrying its
			// text, which the constructor declares.
			throw new IllegalArgumentException(e.toString());
		}
		
		try
		{
			oFilterConstr = oFilterClass.getConstructor(new Class[]{OutputFilterChain.class, String.class});
		}
		catch(NoSuchMethodException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
		this.iFilterClass = iFilterClass;
		this.oFilterClass = oFilterClass;
		this.alias = alias;
        this.configurator = configurator;
	}
	public InputFilter createInputFilter(InputFilterChain chain) 
	{
		try
		{
			// Calls the resolved constructor as (chain, alias); failures, including an exception
			// thrown inside the filter's own constructor, which arrives as
			// InvocationTargetException, are rethrown wrapped in RuntimeException.
			return (InputFilter) iFilterConstr.newInstance(new Object[]{chain, alias});
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);	
		} 
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		} 
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	public OutputFilter createOutputFilter(OutputFilterChain chain) 
	{
		try
		{
			return (OutputFilter) oFilterConstr.newInstance(new Object[]{chain, alias});
		}
		catch(InstantiationException e)
		{
			throw new RuntimeException(e);	
		} 
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		} 
		catch(InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	public String getAlias() 
	{
		return alias;
	}

    public FilterManager getManager() 
    {
		return man;
	}
	
	public void setManager(FilterManager manager)
	{
		this.man = manager;
		
	}
    
    public FilterConfigurator getConfigurator() 
    {
        if (configurator == null)
        {
            // Without a supplied configurator, a fresh DefaultConfigurator is built on every call
            // rather than cached.
            return new DefaultConfigurator();
        }
        return configurator;
    }
    
    /**
     * Inner (non-static) class, so it reads the enclosing factory's alias.
     */
    class DefaultConfigurator implements FilterConfigurator
    {
        
        public InputStream getInputTemplate(Active handler) throws ExecutableActivityException, MarshallingException
        {
            return MarshallingUtils.createMarshallStream(MarshallingUtils.newDataObject(new Object[0]));
        }
        
        public InputStream execute(Active handler, InputStream in ) throws ExecutableActivityException, MarshallingException
        {
            // Ignores the handler and the input stream and always answers with a marshalled true.
            return MarshallingUtils.createMarshallStream(MarshallingUtils.getTrue());
        }
            
        public boolean requiresInput(Active handler)
        {
            return true;
        }
        
        public boolean producesOutput(Active handler)
        {
            return true;
        }
        
        public boolean requiresMarshalling()
        {
            return true;
        }
          
        public ActivityTool getActivityTool(Component parent, ActivityEditor editor)
        {
            return null;
        }
    
    	/**
    	 * Name, description and id are the same string, so alias "x" yields "x configurator" for
    	 * all three.
    	 */
    	public String getName()
        {
            return alias + " configurator";
        }
        
    	public String getDescription()
        {
            return alias + " configurator";
        }
        
    	public String getId()
        {
            return alias + " configurator";
        }
    }

    public ExecutableActivity[] getActivities()
    {
        // Reads the field directly rather than going through getConfigurator, so the
        // DefaultConfigurator fallback does not apply here.
        return new ExecutableActivity[]{this.configurator};
    }
}
