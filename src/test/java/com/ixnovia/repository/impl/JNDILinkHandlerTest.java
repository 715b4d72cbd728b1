/*
 * Binds repository link properties under java:comp/env/ in the ContextFactoryMock and opens a
 * session through JNDILinkHandler on an InitialContext backed by that mock. The test then checks
 * that reads and writes go to the local folder named as the mounting point.
 */
package com.ixnovia.repository.impl;

import static org.junit.Assert.assertEquals;

import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JNDILinkHandler opens the repository whose link properties are bound in the component
 * environment (java:comp/env/), here served by util.ejbmocks.
 */
public class JNDILinkHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensTheRepositoryDescribedInJndi() throws Exception {
        File root = tmp.newFolder("repo");
        Files.write(new File(root, "a.txt").toPath(), "from disk".getBytes("UTF-8"));
        Map bindings = new HashMap();
        // These entries name the handler class, its mounting point and a nick, all under the
        // component environment prefix.
        bindings.put("java:comp/env/com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        bindings.put("java:comp/env/" + LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getPath());
        bindings.put("java:comp/env/com.ixnovia.repository.nick", "jndi");
        // The bindings are set statically on the mock before the InitialContext that uses it is
        // built.
        ContextFactoryMock.setBindings(bindings);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ContextFactoryMock.class.getName());

        RepositoryHandler session = new JNDILinkHandler(new InitialContext(env)).createSession(null, null);
        // a.txt was written straight to disk, so reading it through the session shows the session
        // is mounted on root.
        assertEquals("from disk", RepositoryUtils.readString(session.getDocument("/a.txt")));
        RepositoryUtils.setContent(session.createDocument("/b.txt"), "written");
        // The reverse direction: a document written through the session appears as a file in root.
        assertEquals("written", new String(Files.readAllBytes(new File(root, "b.txt").toPath()), "UTF-8"));
    }
}
