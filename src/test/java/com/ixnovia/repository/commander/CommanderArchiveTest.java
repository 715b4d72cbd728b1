package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixnovia.repository.util.RepositoryUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Archives in a Commander on a local repository made in the test.
 */
public class CommanderArchiveTest {

    /**
     * TemporaryFolder deletes the folder after each test, so every test starts with only a.txt and
     * b.txt.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    private Commander cmd;

    @Before
    public void openCommander() throws Exception {
        root = tmp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "aaaa".getBytes());
        Files.write(new File(root, "b.txt").toPath(), "bbbb".getBytes());
        cmd = open(link(localProps(root)));
    }

    @After
    public void closeCommander() throws Exception {
        close(cmd);
    }

    /**
     * A jar made with Create jar opens as a tree; an entry copied into it is written back on
     * re-pack (popup Listeners > jar) and on close, and the jar reopens with it.
     */
    @Test
    public void createJarWriteEntryAndReopen() throws Exception {
        CommanderList left = left(cmd), right = right(cmd);
        focus(left);
        // The dialog must be answered between later and await: await waits for the action, which
        // waits on the dialog.
        FutureTask<Object> t = later(new CommanderActions.CreateJarAction(cmd));
        click(waitDialog("Create jar"), "Ok");
        await(t);
        // This throws unless archive.jar exists and reads as a jar; closing it frees the file for
        // the Commander.
        new JarFile(new File(root, "archive.jar")).close();

        // Enter opens the archive as a new session of the pane
        select(left, "archive.jar");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        // There are two sessions: the root folder and the archive opened over it.
        assertEquals(2, left.getSessionGroup().getSessions().length);
        // A freshly created jar has no entries.
        assertEquals(Arrays.asList(), names(left));

        // F5 in the other pane copies a.txt into it; re-pack writes the archive
        select(right, "a.txt");
        t = later(right.getActionMap().get("Copy"));
        click(waitDialog("Copy action"), "Ok");
        // The copy ends with a Message dialog that must be closed before await returns.
        click(waitDialog("Message"), "OK");
        await(t);
        assertEquals(Arrays.asList("a.txt"), names(left));
        select(left, "a.txt");
        t = pick(item(popup(left), "Listeners", "jar", "Re-pack"));
        click(waitTitled(""), "Ok");
        await(t);
        // The entry is read from disk, so this passes only if re-pack wrote the jar.
        assertEquals("aaaa", entry("a.txt"));

        // b.txt copied too; closing the session saves it when asked
        select(right, "b.txt");
        t = later(right.getActionMap().get("Copy"));
        click(waitDialog("Copy action"), "Ok");
        click(waitDialog("Message"), "OK");
        await(t);
        // Focus decides which pane's session is closed, here the archive in the left pane.
        focus(left);
        t = later(new CommanderActions0.CloseSessionAction(cmd));
        click(waitDialog("Leave session?"), "Yes");
        // The save prompt follows the leave prompt. Answering Yes is what writes b.txt into the
        // jar.
        click(waitDialog("Save session?"), "Yes");
        await(t);
        assertEquals("bbbb", entry("b.txt"));

        // reopened, the archive lists both entries
        await(later(new CommanderActions0.RefreshAction(cmd)));
        select(left, "archive.jar");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        // Sets are compared because the order of the listing is not asserted.
        assertEquals(new TreeSet<String>(Arrays.asList("a.txt", "b.txt")), new TreeSet<String>(names(left)));
        select(left, "b.txt");
        assertEquals("bbbb", RepositoryUtils.readString(left.getSelectedDocument()));
    }

    /** The content of the archive's entry on disk. */
    private String entry(String name) throws Exception {
        try (JarFile jar = new JarFile(new File(root, "archive.jar"))) {
            // This gives a named failure instead of the exception getInputStream would raise on a
            // null entry.
            assertNotNull(name + " not in the archive", jar.getEntry(name));
            return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes());
        }
    }
}
