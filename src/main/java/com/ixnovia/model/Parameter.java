package com.ixnovia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter with a direction kind, a type and an optional default value.
 */
public interface Parameter extends ModelElement {
    /**
     * The kind of the parameter
     */
    public Kind getKind();

    /**
     * The type for this parameter
     * @stereotype keysExternalResource
     */
    public Classifier getType();

    /**
     * The default value to be used if no argument is provided for this parameter
     */
    public String getDefaultValue();

    /**
     * Typesafe enum of parameter directions; the map is filled as each constant is built.
     */
    public static class Kind {
        private String name;

        /**
         * Must stay declared before the constants, or map is still null when their constructors
         * run.
         */
        private static Map map = new HashMap();

        private Kind(String name) {
            this.name = name;
            map.put(name, this);
        }

        public String toString() {
            return name;
        }

        public final static Kind IN = new Kind("in");
        public final static Kind OUT = new Kind("out");
        public final static Kind INOUT = new Kind("inout");
        public final static Kind RETURN = new Kind("return");

        /**
         * Throws IllegalArgumentException for any name other than in, out, inout or return.
         */
        public static Kind get(String kind) {
            Kind k = (Kind)map.get(kind);
            if(k == null)
                throw new IllegalArgumentException(kind);
            return k;
        }
    }
}
