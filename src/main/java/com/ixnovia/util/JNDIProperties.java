package com.ixnovia.util;

import java.util.Properties;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Properties read from the JNDI bindings under a prefix, e.g. "java:comp/env/": each String,
 * number, Boolean or Character bound directly under the prefix becomes a property named by its
 * name relative to the prefix. Subcontexts and other objects are skipped.
 */
public class JNDIProperties extends Properties {

    public JNDIProperties(String prefix) throws NamingException {
        // Uses the default JNDI environment of the running program.
        this(new InitialContext(), prefix);
    }

    /**
     * parent provides the defaults for keys that are not bound.
     */
    public JNDIProperties(String prefix, Properties parent) throws NamingException {
        this(new InitialContext(), prefix, parent);
    }

    public JNDIProperties(InitialContext ctx, String prefix) throws NamingException {
        this(ctx, prefix, null);
    }

    public JNDIProperties(InitialContext ctx, String prefix, Properties parent) throws NamingException {
        super(parent);
        // "java:comp/env/" is listed as "java:comp/env"
        String name = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        // Lists only the bindings directly in this context, and their names are relative to it.
        NamingEnumeration bindings = ctx.listBindings(name);
        try {
            while (bindings.hasMore()) {
                Binding b = (Binding) bindings.next();
                Object value = b.getObject();
                // Values are stored as their toString, e.g. an Integer bound as 30 becomes the
                // property "30".
                if (value instanceof String || value instanceof Number
                        || value instanceof Boolean || value instanceof Character)
                    setProperty(b.getName(), value.toString());
            }
        } finally {
            // Releases the enumeration even when reading a binding throws.
            bindings.close();
        }
    }
}
