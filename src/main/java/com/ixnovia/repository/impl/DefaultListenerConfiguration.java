/*
 * Serializable bean describing one listener: its class name, its configurator bean, its alias, its
 * position index and whether it is propagated to links. String setters accept text values and
 * convert them. Setting the alias also pushes it into the configurator bean if one is already
 * attached.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.ListenerConfiguration;
import com.ixnovia.repository.ListenerConfigurator;

import java.io.Serializable;

public class DefaultListenerConfiguration implements ListenerConfiguration, Serializable {
    String listenerClass;
    ListenerConfigurator configBean;
    String alias;
    int index;
    /**
     * Starts as true, so a configuration that never sets it is propagated.
     */
    boolean propagated = true;

    public DefaultListenerConfiguration() {
    }

    public DefaultListenerConfiguration(final String listenerClass, final ListenerConfigurator configBean, final String alias) {
        this.listenerClass = listenerClass;
        this.configBean = configBean;
        this.alias = alias;
    }

    public String getListenerClass() {
        return this.listenerClass;
    }

    public void setListenerClass(final String listClass) {
        this.listenerClass = listClass;
    }

    /**
     * Delegates to setListenerClass, so both setters write the same field.
     */
    public void setImpl(final String listClass) {
        setListenerClass(listClass);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public boolean getPropagatedToLink() {
        return this.propagated;
    }

    public void setPropagatedToLink(final boolean propagated) {
        this.propagated = propagated;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so "yes", "1" or null all
     * give false.
     */
    public void setPropagate(final String propagate) {
        this.propagated = java.lang.Boolean.valueOf(propagate).booleanValue();
    }

    /**
     * Integer.valueOf throws NumberFormatException for null or non-numeric text; "3" gives index
     * 3.
     */
    public void setIndex(final String index) {
        this.index = java.lang.Integer.valueOf(index).intValue();
    }

    public ListenerConfigurator getConfigBean() {
        return this.configBean;
    }

    public void setConfigBean(final ListenerConfigurator bean) {
        configBean = bean;
    }

    /**
     * Casts without checking, so an object that is not a ListenerConfigurator fails with
     * ClassCastException.
     */
    public void setConfig(final Object config) {
        setConfigBean((ListenerConfigurator) config);
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Order matters: a bean attached later through setConfigBean does not receive this alias.
     */
    public void setAlias(final String alias) {
        this.alias = alias;
        if (configBean != null)
            this.configBean.setAlias(alias);
    }



}
