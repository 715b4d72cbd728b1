package com.ixnovia.repository.impl.db.freemarker.utils;

import java.util.Enumeration;
import java.util.Properties;

public class FreeMarkerUtils {

    /**
     * Character that replaces the '.' separator in property keys, so that
     * the keys can be used as FreeMarker names.
     */
    public static final char DEFAULT_SEPARATOR_REPLACER_CHAR = '_';

    /**
     * Returns a new Properties and leaves the argument unchanged; two keys that differ only by '.'
     * versus '_' collide, and the later one enumerated wins.
     */
    public static final Properties normalizeKeys(Properties props) {
        Properties newProps = new Properties();
        Enumeration enumer = props.keys();

        String key;
        String value;
        while (enumer.hasMoreElements()) {
            // Only the own keys of the table are enumerated, but getProperty below also looks in
            // defaults.
            key = enumer.nextElement().toString();
            value = props.getProperty(key);
            key = key.replace('.', DEFAULT_SEPARATOR_REPLACER_CHAR);
            newProps.put(key, value);
        }
        return newProps;
    }
}
