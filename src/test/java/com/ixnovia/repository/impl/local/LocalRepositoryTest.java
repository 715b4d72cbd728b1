/*
 * Checks local file repositories opened from link properties that name a handler class and a
 * mounting point. open() creates a fresh root folder and opens a session named "local" on it
 * through PropertiesLinkHandler; the tests then use session against that folder. The tests compare
 * repository operations with the files on disk, the erasing handler's ERASE flag, the temporary
 * handler's folder under java.io.tmpdir, and the failure on a missing mounting point.
 */
package com.ixnovia.repository.impl.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.RepositoryOperationsTestBase;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Local file repositories opened from link properties (as commander.properties opens them), and
 * the erasing and temporary variants.
 */
public class LocalRepositoryTest extends RepositoryOperationsTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    protected RepositoryHandler open() throws Exception {
        // root is assigned only here, so tests can use it only after open() has run.
        root = tmp.newFolder("root");
        return new PropertiesLinkHandler(props(LocalRepositoryHandler.class, root)).createSession("local", null);
    }

    /**
     * Builds the two link keys: which handler class to create and which folder to mount.
     */
    private static Properties props(Class handler, File root) {
        Properties props = new Properties();
        props.setProperty("com.ixnovia.repository.classname", handler.getName());
        props.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getPath());
        return props;
    }

    @Test
    public void repositoryIsTheFolderOnDisk() throws Exception {
        // Written straight to disk and then read through the repository, which reads the same
        // folder.
        new File(root, "outside").mkdir();
        Files.write(new File(root, "outside/f.txt").toPath(), "from disk".getBytes());
        assertEquals("from disk", RepositoryUtils.readString(session.getDocument("/outside/f.txt")));

        annotate(write(session.getRootFolder().createFolder("dir"), "x.txt", "to disk"), "ns", "note");
        assertEquals("to disk", read(new File(root, "dir/x.txt")));
        assertEquals("note", read(new File(root, "dir/.annotations/ns/x.txt")));
        // Deleting the folder removes the directory from disk, including its .annotations
        // subfolder.
        session.getRootFolder().deleteDocument(session.getDocument("/dir"));
        assertFalse(new File(root, "dir").exists());
    }

    @Test
    public void erasingRepositoryStartsEmpty() throws Exception {
        File mp = tmp.newFolder("erased");
        Files.write(new File(mp, "old.txt").toPath(), "old".getBytes());
        Properties props = props(ErasingLocalRepositoryHandler.class, mp);
        // With ERASE "true", the folder is cleared when the session is created, so old.txt is gone
        // before anything is written.
        props.setProperty(ErasingLocalRepositoryHandler.ERASE, "true");

        RepositoryHandler erasing = new PropertiesLinkHandler(props).createSession(null, null);
        assertTrue(erasing instanceof ErasingLocalRepositoryHandler);
        assertFalse(new File(mp, "old.txt").exists());
        write(erasing.getRootFolder(), "new.txt", "new");
        assertEquals("new", read(new File(mp, "new.txt")));

        // without the flag the folder is kept
        props.setProperty(ErasingLocalRepositoryHandler.ERASE, "false");
        RepositoryHandler keeping = new PropertiesLinkHandler(props).createSession(null, null);
        assertEquals("new", RepositoryUtils.readString(keeping.getDocument("/new.txt")));
    }

    @Test
    public void temporaryRepositoryLivesUnderTmpdirUntilDestroyed() throws Exception {
        File tmpdir = tmp.newFolder("tmpdir");
        // java.io.tmpdir is restored in finally, so later code sees the real temporary directory
        // even if newInstance throws.
        String saved = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmpdir.getPath());
        TemporaryRepositoryHandler temp;
        try {
            temp = TemporaryRepositoryHandler.newInstance();
        } finally {
            System.setProperty("java.io.tmpdir", saved);
        }
        write(temp.getRootFolder(), "t.txt", "temp");
        File[] dirs = tmpdir.listFiles();
        // One newInstance call makes exactly one directory under the redirected tmpdir.
        assertEquals(1, dirs.length);
        assertEquals("temp", read(new File(dirs[0], "t.txt")));

        // a link to one of its documents opens the same folder, not a new temporary one
        RepositoryHandler linked = temp.getDocument("/t.txt").createDocumentLink().createSession(null, null);
        assertEquals("temp", RepositoryUtils.readString(linked.getDocument("/t.txt")));

        // destroy deletes the whole temporary folder, not just its documents.
        temp.destroy();
        assertFalse(dirs[0].exists());
    }

    @Test
    public void missingMountingPoint() throws Exception {
        try {
            // root/missing is never created.
            new PropertiesLinkHandler(props(LocalRepositoryHandler.class, new File(root, "missing")))
                    .createSession(null, null).getRootFolder();
            fail("a repository on a missing folder");
        } catch (RuntimeException e) {
            // Walks to the innermost cause, since the error may arrive wrapped. That cause must be
            // an IllegalStateException whose message contains "missing".
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            assertTrue(cause instanceof IllegalStateException && cause.getMessage().contains("missing"));
        }
    }

    private static String read(File f) throws Exception {
        // Uses the default charset, matching the plain getBytes() used to write the files.
        return new String(Files.readAllBytes(f.toPath()));
    }
}
