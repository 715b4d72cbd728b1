package com.ixnovia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature of an object which is known by its structure.
 * Attributes are a special case of structural features in which
 * the value of the owner is unique (the multiplicity of the member
 * end
 * which is on the owner's side is 1).
 *
 */
public interface StructuralFeature extends Feature{
    Classifier getType();

    class OrderingKind{
        /**
         * Shared registry from name to instance, filled by the private constructor so get can look
         * up a constant by its string name.
         */
        private static final Map map = new HashMap();

        private String name;

        private OrderingKind(String name){
            // Registers this instance under its name; the constants below must stay the only
            // instances or a later one with the same name replaces the earlier in the map.
            map.put(name,this);
            this.name = name;
        }

        public String toString(){
            return name;
        }

        public static final OrderingKind ORDERED = new OrderingKind("ordered");
        public static final OrderingKind UNORDERED = new OrderingKind("unordered");

        /**
         * Returns null for any name other than "ordered" or "unordered"; the lookup is case
         * sensitive.
         */
        public static OrderingKind get(String ownerScope){
            return (OrderingKind)map.get(ownerScope);
        }
    }

    OrderingKind getOrdering();

    Multiplicity getMultiplicity();

    Feature.Scope getTargetScope();

    class ChangeableKind{
        private static final Map map = new HashMap();

        private String name;

        private ChangeableKind(String name){
            map.put(name,this);
            this.name = name;
        }

        public String toString(){
            return name;
        }

        public static final ChangeableKind CHANGEABLE = new ChangeableKind("changeable");
        public static final ChangeableKind FROZEN = new ChangeableKind("frozen");
        public static final ChangeableKind ADD_ONLY = new ChangeableKind("addOnly");

        /**
         * Returns null for any name other than "changeable", "frozen" or "addOnly", matched
         * exactly.
         */
        public static ChangeableKind get(String ownerScope){
            return (ChangeableKind)map.get(ownerScope);
        }
    }

    ChangeableKind getChangeability();
}
