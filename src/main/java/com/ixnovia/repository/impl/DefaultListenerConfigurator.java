/*
 * Listener configurator that does nothing. It keeps a single alias and derives its name,
 * description and id from it. It supplies no input template, output or tool, and it reports that
 * it needs neither input nor marshalling.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.XMLSerializable;
import com.ixnovia.repository.ListenerConfigurator;

import java.awt.Component;
import java.io.InputStream;

public class DefaultListenerConfigurator implements ListenerConfigurator, XMLSerializable {
    private String alias;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Returns null, as execute and getActivityTool also do, so callers get no stream from this
     * configurator.
     */
    public InputStream getInputTemplate(Active target) throws ExecutableActivityException, MarshallingException {
        return null;
    }

    public InputStream execute(Active target, InputStream input) throws ExecutableActivityException, MarshallingException {
        return null;
    }


    /**
     * Together with producesOutput and requiresMarshalling it answers false, so the configurator
     * reports no input, output or marshalling needs.
     */
    public boolean requiresInput(Active target) {
        return false;
    }

    public boolean producesOutput(Active target) {
        return false;
    }


    public boolean requiresMarshalling() {
        return false;
    }

    public ActivityTool getActivityTool(Component parentComponent, ActivityEditor activityEditor) {

        return null;
    }

    public String getName() {
        return getAlias();
    }

    public String getDescription() {
        return getAlias();
    }

    /**
     * Class name plus alias, e.g. alias "audit" gives
     * "com.ixnovia.repository.impl.DefaultListenerConfigurator.audit"; a null alias yields the
     * suffix "null".
     */
    public String getId() {
        return this.getClass().getName() + "." + getAlias();
    }
}
