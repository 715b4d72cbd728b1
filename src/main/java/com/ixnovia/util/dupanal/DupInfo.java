/*
 * Serializable record of a resource path and the module paths it was found in, kept in insertion
 * order; only code in this package can add paths.
 */
package com.ixnovia.util.dupanal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DupInfo implements Serializable {
    
    private final List<String> modulePaths = new ArrayList<String>();

    private final String resourceName;

    public DupInfo(String resourceName) {
        this.resourceName = resourceName;
    }

    void addModulePath(String modulePath) {
        modulePaths.add(modulePath);
    }

    public List<String> getModulePaths() {
        return modulePaths;
    }

    public String getResourceName() {
        return resourceName;
    }
    
}
