/*
 * Tests an SFTP-backed repository against an in-process SSH server that starts before each test
 * and stops after it. The server accepts only one user and password and serves the temporary
 * folder as its file system, so the repository's "/remote" root is the local "remote" folder. That
 * lets the tests check every repository change by reading that folder directly. open() writes a
 * known-hosts file holding the server key, or leaves it empty, then builds the link properties
 * with the given password. The second test expects both a wrong password and an unknown host key
 * to fail with a JSchException somewhere in the cause chain.
 */
package com.ixnovia.repository.impl.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A repository on a remote folder over SFTP, opened from its 2.0-style link properties, against
 * an in-process SFTP server (Apache MINA SSHD) on loopback.
 */
public class SSHRepositoryTest {

    /**
     * Each test gets a fresh folder holding both the served files and the known-hosts files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SshServer sshd;

    private File remote;

    @Before
    public void startServer() throws Exception {
        remote = tmp.newFolder("remote");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; once the server has started, sshd.getPort()
        // returns the real one, and open() uses it.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the user alice with the password secret logs in; any other pair is refused.
        sshd.setPasswordAuthenticator((user, password, s) -> "alice".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The virtual file system is rooted at the temporary folder, so the remote path "/remote"
        // is the folder made in the first line of this method.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(tmp.getRoot().toPath()));
        sshd.start();
    }

    @After
    public void stopServer() throws Exception {
        sshd.stop(true);
    }

    private RepositoryHandler open(String password, boolean hostKnown) throws Exception {
        // A new empty file on each call; when hostKnown is false it stays empty, so the client has
        // no known key for the server.
        File knownHosts = tmp.newFile();
        if (hostKnown)
            Files.write(knownHosts.toPath(), ("[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic())
                    + "\n").getBytes("UTF-8"));
        Properties props = new Properties();
        props.setProperty("com.ixnovia.repository.configVersion", "2.0");
        props.setProperty("com.ixnovia.repository", "@" + SSHRepositoryConfigurationImpl.class.getName());
        // Every connection setting hangs off this prefix, for example
        // "com.ixnovia.repository.bridgeFactory.sshPort".
        String factory = "com.ixnovia.repository.bridgeFactory";
        props.setProperty(factory, "@" + SSHBridgeFactory.class.getName());
        props.setProperty(factory + ".sshHost", "127.0.0.1");
        props.setProperty(factory + ".sshPort", String.valueOf(sshd.getPort()));
        props.setProperty(factory + ".sshUser", "alice");
        props.setProperty(factory + ".sshPassword", password);
        props.setProperty(factory + ".remoteRoot", "/remote");
        props.setProperty(factory + ".knownHosts", knownHosts.getPath());
        return new PropertiesLinkHandler(props).createSession("ssh", null);
    }

    /**
     * Sorting the names keeps the result independent of the order the server lists entries in; one
     * document gives "[a.txt]".
     */
    private static String names(RepositoryFolder folder) throws Exception {
        RepositoryDocument[] docs = folder.getDocuments();
        String[] names = new String[docs.length];
        for (int i = 0; i < docs.length; i++)
            names[i] = docs[i].getName();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void remoteFolderThroughTheRepository() throws Exception {
        // The file is written on disk before the session opens, so the listing and read below must
        // come from the server.
        Files.write(new File(remote, "a.txt").toPath(), "from server".getBytes("UTF-8"));
        RepositoryHandler session = open("secret", true);
        try {
            RepositoryFolder root = session.getRootFolder();
            assertEquals("[a.txt]", names(root));
            assertEquals("from server", RepositoryUtils.readString(session.getDocument("/a.txt"), "UTF-8"));

            RepositoryFolder dir = root.createFolder("dir");
            assertTrue(new File(remote, "dir").isDirectory());
            RepositoryUtils.setContent(dir.createDocument("b.txt"), "to server", "UTF-8");
            assertEquals("to server", read(new File(remote, "dir/b.txt")));

            // After the rename the new name must exist on disk and the old one must be gone.
            session.getDocument("/dir/b.txt").setName("c.txt");
            assertEquals("to server", read(new File(remote, "dir/c.txt")));
            assertFalse(new File(remote, "dir/b.txt").exists());
            assertEquals("to server", RepositoryUtils.readString(session.getDocument("/dir/c.txt"), "UTF-8"));
            assertEquals("[c.txt]", names((RepositoryFolder) session.getDocument("/dir")));

            dir.deleteDocument(session.getDocument("/dir/c.txt"));
            // A deleted path makes getDocument return null rather than throw.
            assertNull(session.getDocument("/dir/c.txt"));
            root.deleteDocument(session.getDocument("/dir"));
            assertFalse(new File(remote, "dir").exists());
            assertEquals("[a.txt]", names(root));
        } finally {
            // Closed in finally so a failed assertion still ends the SFTP session before the
            // server stops.
            session.close();
        }
    }

    @Test
    public void wrongPasswordOrUnknownHostIsRefused() throws Exception {
        // With a known host a wrong password is tried, and without one the right password is
        // tried, so each pass has exactly one cause of refusal.
        for (boolean hostKnown : new boolean[] { true, false }) {
            try {
                // The refusal may come from open or from getRootFolder; both calls sit inside the
                // try.
                open(hostKnown ? "wrong" : "secret", hostKnown).getRootFolder();
                fail(hostKnown ? "logged in with a wrong password" : "logged in to a host whose key is not known");
            } catch (RuntimeException e) {
                Throwable cause = e;
                // Walks the cause chain until it reaches a JSchException or the last cause; if
                // none is found, the assertion's message shows that last cause.
                while (cause.getCause() != null && !(cause instanceof JSchException))
                    cause = cause.getCause();
                assertTrue(String.valueOf(cause), cause instanceof JSchException);
            }
        }
    }
}
