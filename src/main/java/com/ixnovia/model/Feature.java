package com.ixnovia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Member of a Classifier; the owner scope tells whether it belongs to instances or to the
 * classifier itself.
 */
public interface Feature extends ModelElement {
    /**
     * <p>The classifier that owns the feature.</p>
     * <p>A feature has exactly one owner.</p>
     */
    public Classifier getOwner();

    /**
     * <p>Specifies whether the feature appears in instances of the owner or in
     * the owner itself.</p>
     * <p>If omitted, then the default is INSTANCE.</p>
     */
    public Scope getOwnerScope();

    /**
     * Typesafe enum of scopes; each constructor registers its instance in the shared map, which
     * get uses for lookup.
     */
    public static class Scope {
        /**
         * Declared before the constants, so the map exists when INSTANCE and CLASSIFIER are built
         * during class initialization.
         */
        private static final Map map = new HashMap();
        private String name;

        private Scope(String name) {
            map.put(name, this);
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public final static Scope INSTANCE = new Scope("instance");
        public final static Scope CLASSIFIER = new Scope("classifier");

        /**
         * Returns null for an unknown name, unlike Parameter.Kind.get, which throws.
         */
        public static Scope get(String ownerScope) {
            return (Scope)map.get(ownerScope);
        }
    }
}
