/*
 * Resolves names through a chain of registers. Each register looks in its own map first and
 * delegates to an optional parent when the name is not found there. Maps passed to the
 * constructors are stored as given, not copied.
 */
package com.ixnovia.marshalling.objects;

import java.util.HashMap;
import java.util.Map;

public class DefaultNameRegister implements NameRegister {

    private final Map map;
    
    private final NameRegister parent;
    
    public DefaultNameRegister(Map map) {
        parent = null;
        this.map = map;
    }
    
    public DefaultNameRegister() {
        parent = null;
        this.map = new HashMap();
    }
    
    public DefaultNameRegister(NameRegister parent) {
        this.parent = parent;
        this.map = new HashMap();
    }
    
    public DefaultNameRegister(NameRegister parent, Map map) {
        this.parent = parent;
        this.map = map;
    }
    
    /**
     * A name mapped to null locally counts as absent and is resolved through the parent. The
     * result is null when no register in the chain holds a non-null value.
     */
    public Object get(String name) throws NameRegisterException {
        Object ret = map.get(name);
        if (ret != null) return ret;
        return parent != null ? parent.get(name) : null;
    }

    /**
     * Updates only the nearest register that already has the key, so update never creates a
     * binding, and a name unknown to the whole chain is ignored.
     */
    public void update(String name, Object value) throws NameRegisterException {
        if (map.containsKey(name)) map.put(name, value);
        else if (parent != null) parent.update(name, value);
    }

    /**
     * Uses containsKey, so a name bound to null still counts as present here, unlike in get.
     */
    public boolean has(String name) {
        if (map.containsKey(name)) return true;
        return parent != null ? parent.has(name) : false;
    }
    
}
