/*
 * Before each test, deploy builds a local repository in a temporary folder with security forced,
 * adds a role and a user, and binds the server handler and a RepositoryProxy home from the
 * ejbmocks StatelessSBHomeFactory into ContextFactoryMock's bindings. open then builds a client
 * session from COMMANDER_PROPERTIES, whose initial context factory is the mock, so the stub
 * reaches the bean through those bindings. The tests check results through the client and also by
 * reading the server's files directly with onServer.
 */
package com.ixnovia.repository.impl.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.ejbmocks.ContextFactoryMock;
import com.ixnovia.util.ejbmocks.StatelessSBHomeFactory;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client session of class RepositoryHandlerStub, opened from commander.properties keys,
 * works on a local repository that RepositoryProxyEJB serves in the util.ejbmocks container.
 */
public class EJBRepositoryTest {

    /** The commander.properties of the README's ejb example. */
    static final String COMMANDER_PROPERTIES =
        "com.ixnovia.repository.classname=com.ixnovia.repository.impl.ejb.RepositoryHandlerStub\n"
        + "java.naming.factory.initial=com.ixnovia.util.ejbmocks.ContextFactoryMock\n"
        + "com.ixnovia.repository.nick=ejb\n"
        + "com.ixnovia.repository.user=admin\n"
        + "com.ixnovia.repository.password=secret\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    /**
     * Kept so that a test can open a session straight on the server, bypassing the bean, as the
     * disabled-user test does.
     */
    private PropertiesLinkHandler server;

    /** The host's part, as in the README: the server's repository and the bean, bound in JNDI. */
    @Before
    public void deploy() throws Exception {
        root = tmp.newFolder("server");
        Properties props = new Properties();
        props.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        props.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getPath());
        props.setProperty(LocalRepositoryHandler.FORCE_SECURITY_KEY, "true");
        props.setProperty("com.ixnovia.repository.user", "admin");
        props.setProperty("com.ixnovia.repository.password", "secret");
        server = new PropertiesLinkHandler(props);
        RepositoryHandler admin = server.createSession(null, null);
        // The role is created as a non-administrator, and it is the new user's default role, as
        // the login test checks.
        admin.getSecurityAdministrator().createRole("editor", false);
        admin.getSecurityAdministrator().createIdentity("ann", "pw", "editor");
        admin.close();

        // during its calls the bean has this environment as its system properties: the JVM's ones
        // (the XML parser factories among them) and the server's settings
        Properties env = new Properties(System.getProperties());
        env.setProperty("java.naming.factory.initial", ContextFactoryMock.class.getName());
        env.setProperty("com.ixnovia.repository.user", "admin");
        env.setProperty("com.ixnovia.repository.password", "secret");
        Map bindings = new HashMap();
        bindings.put(RepositoryHandler.JNDI_INITIAL_REPOSITORY, server);
        bindings.put(RepositoryProxy.REPOSITORY_PROXY_JNDI_NAME, StatelessSBHomeFactory.newInstance()
            .createHomeObject(RepositoryProxyHome.class, RepositoryProxy.class, RepositoryProxyEJB.class, "admin", env));
        // The bindings are set on the mock class, so each deploy replaces them and every test sees
        // its own server.
        ContextFactoryMock.setBindings(bindings);
    }

    /** Opens a session as the Commander opens commander.properties, as the given user when not null. */
    private static RepositoryHandler open(String user, String password) throws Exception {
        Properties link = new Properties();
        link.load(new StringReader(COMMANDER_PROPERTIES));
        // Without a user, the admin credentials from COMMANDER_PROPERTIES remain.
        if (user != null) {
            link.setProperty("com.ixnovia.repository.user", user);
            link.setProperty("com.ixnovia.repository.password", password);
        }
        return new PropertiesLinkHandler(link).createSession("ejb", null);
    }

    private String onServer(String name) throws Exception {
        // Reads the server's file straight from disk as UTF-8, bypassing the repository.
        return new String(Files.readAllBytes(new File(root, name).toPath()), "UTF-8");
    }

    @Test
    public void clientLogsInListsReadsWritesAndDeletes() throws Exception {
        RepositoryHandler session = open(null, null);
        assertEquals("admin", session.getIdentity().getName());
        // The admin identity's role is also named admin.
        assertEquals("admin", session.getIdentity().getRole().getName());

        RepositoryFolder rootFolder = session.getRootFolder();
        RepositoryDocument doc = rootFolder.createDocument("a.txt");
        RepositoryUtils.setContent(doc, "hello");
        rootFolder.createFolder("dir");
        assertEquals("hello", RepositoryUtils.readString(session.getDocument("/a.txt")));
        // the bytes reach the server's document at close, in one write
        OutputStream os = session.getDocument("/a.txt").getOutputStream();
        os.write("again".getBytes("UTF-8"));
        assertEquals("hello", onServer("a.txt"));
        os.close();
        assertEquals("again", onServer("a.txt"));
        // getOutputStream(true) appends to the stored content, so "again" becomes "again and on".
        os = session.getDocument("/a.txt").getOutputStream(true);
        os.write(" and on".getBytes("UTF-8"));
        os.close();
        assertEquals("again and on", onServer("a.txt"));

        RepositoryDocument[] docs = rootFolder.getDocuments();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < docs.length; i++)
            if (!docs[i].getName().startsWith("."))
                names.append(docs[i].getName()).append(' ');
        assertEquals("dir a.txt ", names.toString());

        rootFolder.deleteDocument(session.getDocument("/a.txt"));
        // Deleting through the client also removes the server's file.
        assertFalse(new File(root, "a.txt").exists());
        assertNull(session.getDocument("/a.txt"));
    }

    @Test
    public void wrongPasswordOrDisabledUserIsRefused() throws Exception {
        try {
            // A wrong password raises SecurityException at session creation.
            open("ann", "bad");
            fail("wrong password accepted");
        } catch (com.ixnovia.security.SecurityException expected) {
        }
        assertEquals("editor", open("ann", "pw").getIdentity().getRole().getName());
        // the server's login checks the enabled flag
        server.createSession(null, null).getSecurityAdministrator().setIdentityEnabled("ann", false);
        try {
            open("ann", "pw");
            fail("disabled user accepted");
        } catch (com.ixnovia.security.SecurityException expected) {
        }
    }
}
