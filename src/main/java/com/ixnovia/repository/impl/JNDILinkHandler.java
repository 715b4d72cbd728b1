/*
 * Builds a PropertiesLinkHandler over a JNDIProperties object, with six constructors chosen by
 * whether an InitialContext, a name prefix and parent Properties are supplied; without a prefix,
 * java:comp/env/ is used.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.util.JNDIProperties;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDILinkHandler extends PropertiesLinkHandler {

    public JNDILinkHandler(Properties parentProperties) throws NamingException {
        super(new JNDIProperties("java:comp/env/", parentProperties));
    }

    public JNDILinkHandler() throws NamingException {
        super(new JNDIProperties("java:comp/env/"));
    }

    public JNDILinkHandler(InitialContext ctx) throws NamingException {
        super(new JNDIProperties(ctx, "java:comp/env/"));
    }

    public JNDILinkHandler(InitialContext ctx, Properties parentProperties) throws NamingException {
        super(new JNDIProperties(ctx, "java:comp/env/", parentProperties));
    }

    /**
     * Only this constructor and the next take a prefix; the other four fix it to java:comp/env/.
     */
    public JNDILinkHandler(InitialContext ctx, String prefix) throws NamingException {
        super(new JNDIProperties(ctx, prefix));
    }

    public JNDILinkHandler(InitialContext ctx, String prefix, Properties parentProperties) throws NamingException {
        super(new JNDIProperties(ctx, prefix, parentProperties));
    }
}
