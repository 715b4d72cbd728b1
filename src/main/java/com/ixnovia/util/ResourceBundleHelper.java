package com.ixnovia.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads bundle strings without failing on a missing key.
 */
public class ResourceBundleHelper {

    private ResourceBundleHelper() {
    }

    /**
     * @return the string for key, or null when the bundle has none.
     */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            // Only a missing key gives null; other failures of getString still throw.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
