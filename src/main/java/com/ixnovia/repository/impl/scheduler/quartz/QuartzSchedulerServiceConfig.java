/*
 * Holds the Quartz properties used to build the service's scheduler, plus the flag that chooses a
 * remote stub over a local factory. The setters write straight into one Properties object, and
 * setProps merges a repository document beneath them. Its activity methods are placeholders that
 * take no input and produce nothing.
 */
package com.ixnovia.repository.impl.scheduler.quartz;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.impl.AbstractServiceConfiguration;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.repository.RepositoryDocument;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class QuartzSchedulerServiceConfig extends AbstractServiceConfiguration
{
    Properties props=new Properties();
    String schedulerName;
    boolean ejb;

    public QuartzSchedulerServiceConfig()
    {
        // Every new config starts as an RMI proxy scheduler with instance id "1"; setEnv or
        // setSchedulerId can override either value.
        props.setProperty("org.quartz.scheduler.rmi.proxy","true");
        props.setProperty("org.quartz.scheduler.instanceId","1");
    }

    public void setProps(RepositoryDocument doc) throws IOException
    {
        // A null document leaves the properties unchanged.
        if(doc!=null)
        {
            Properties p=new Properties();
            p.load(doc.getInputStream());
            // Values already set override those read from the document, so the document only fills
            // keys not yet present. For example, a file with instanceId=7 still yields "1" unless
            // the id is set again later.
            p.putAll(props);
            props=p;
        }
    }

    public Properties getProps()
    {
        return props;
    }

    /**
     * Sets any raw Quartz property by key.
     */
    public void setEnv(String key,String value)
    {
        props.setProperty(key,value);
    }

    public void setRmiHost(String host)
    {
        props.setProperty("org.quartz.scheduler.rmi.registryHost",host);
    }

    public void setRmiPort(String port)
    {
        props.setProperty("org.quartz.scheduler.rmi.registryPort",port);
    }

    public InputStream getInputTemplate(Active target) throws
        ExecutableActivityException,MarshallingException
    {
        return null;
    }

    public InputStream execute(Active target,InputStream input) throws
        ExecutableActivityException,MarshallingException
    {
        return null;
    }

    public boolean requiresInput(Active target)
    {
        return false;
    }

    public boolean producesOutput(Active target)
    {
        return false;
    }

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
        return "Quartz scheduler config";
    }

    public String getDescription()
    {
        return "Configures Quartz sheduler service";
    }

    public String getId()
    {
        return "com.ixnovia.repository.impl.scheduler.quartz.config";
    }

    /**
     * Returns the instance name stored by setScheduler or loaded from a document, or null if
     * neither set one.
     */
    public String getSchedulerName()
    {
        return props.getProperty("org.quartz.scheduler.instanceName");
    }

    public void setScheduler(String schedulerName)
    {
        props.setProperty("org.quartz.scheduler.instanceName",schedulerName);
    }

    public void setSchedulerId(String id)
    {
        props.setProperty("org.quartz.scheduler.instanceId",id);
    }

    public boolean getEjb()
    {
        return ejb;
    }

    public void setEjb(String ejbVersion)
    {
        // Boolean.valueOf gives true only for "true" in any letter case; any other string,
        // including null, turns the flag off.
        this.ejb=Boolean.valueOf(ejbVersion).booleanValue();
    }
}
