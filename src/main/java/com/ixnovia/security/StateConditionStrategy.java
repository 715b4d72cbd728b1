/*
 * A fixed set of named rules for combining this condition's result with another's. Each constant
 * is registered at creation with a sequential id and an upper-cased name, so it can be looked up
 * by either one.
 */
package com.ixnovia.security;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strategija kombinovanja statusa dva uslova stanja.
 */
public abstract class StateConditionStrategy implements Serializable {
    /**
     * These registries must stay declared above the constants, because static initializers run in
     * order and the constructor would otherwise hit a null list.
     */
    private static int counter = 0;
    private static List list = new ArrayList();
    private static Map names = new HashMap();
    private String name;
    private int id;

    protected Object readResolve() throws ObjectStreamException {
        // Deserialization returns the registered instance for the stored id, which keeps one
        // object per strategy; ids follow declaration order: INDEPENDENT 0, AND 1, OR 2.
        return list.get(id);
    }

    private StateConditionStrategy(String nm) {
        this.name = nm;
        id = counter;
        counter++;
        list.add(this);
        names.put(this.name.toUpperCase(), this);
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return name;
    }

    public abstract boolean accept(boolean ths, boolean other);

    public static StateConditionStrategy getStrategy(int id) {
        // An out-of-range id, such as -1 or 3, yields null.
        if (id < 0 || id >= counter) {
            return null;
        }
        return (StateConditionStrategy) list.get(id);
    }

    public static StateConditionStrategy getStrategy(String name) {
        if (name == null) {
            // A null name means INDEPENDENT; other names match case-insensitively, so "Or" gives
            // OR, and an unknown name gives null.
            return INDEPENDENT;
        }
        return (StateConditionStrategy) names.get(name.toUpperCase());
    }

    public static StateConditionStrategy[] getStrategies() {
        // Returns a new array in id order.
        return (StateConditionStrategy[]) list.toArray(
                new StateConditionStrategy[list.size()]);
    }

    /**
       * True ako je ispunjen ovaj uslov, bez obzira na drugi.
       */
    public final static StateConditionStrategy INDEPENDENT =
            new StateConditionStrategy("indep") {
                public boolean accept(boolean ths, boolean other) {
                    return ths;
                }
            };

    /**
       * True ako se poklapaju i jedan i drugi.
       */
    public final static StateConditionStrategy AND =
            new StateConditionStrategy("and") {
                public boolean accept(boolean ths, boolean other) {
                    return ths && other;
                }
            };

    /**
       * True ako se poklapa ili jedan ili drugi.
       */
    public final static StateConditionStrategy OR =
            new StateConditionStrategy("or") {
                public boolean accept(boolean ths, boolean other) {
                    return ths || other;
                }
            };
}
