/*
 * Holds the settings shared by service configurations: the implementation class name, an autostart
 * flag, a flag for propagation to links, and an alias. Several settings have both a typed setter
 * and a String setter, so text-based configuration can fill them. setImpl forwards to
 * setServiceClass.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.ServiceConfiguration;

/**
 * Abstract class providing handy common functionality for all service
 * configuration implementations.
 *
 */
public abstract class AbstractServiceConfiguration implements ServiceConfiguration {

    boolean autostart;

    String serviceClass;

    /**
     * Starts as true, so propagation to links stays on unless a setter turns it off, while
     * autostart starts as false.
     */
    boolean propagated = true;

    String alias;

    /**
     * Retrieve the associated service implementation class name (FQCN).
     *
     * @return Java class name (FQCN)
     */
    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void setImpl(String serviceClass) {
        setServiceClass(serviceClass);
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    public boolean getPropagatedToLink() {
        return propagated;
    }

    public void setPropagatedToLink(boolean propagated) {
        this.propagated = propagated;
    }

    public void setPropagate(String propagate) {
        // Boolean.valueOf gives false for null and for any text other than "true" in any case, so
        // "yes" turns propagation off.
        propagated = Boolean.valueOf(propagate).booleanValue();
    }

    public void setAutostart(String autostart) {
        setAutostart(Boolean.valueOf(autostart).booleanValue());
    }

    public boolean getAutostart() {
        return autostart;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
