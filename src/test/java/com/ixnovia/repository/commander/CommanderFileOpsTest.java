/*
 * Tests the function-key actions and the row selection on a temporary repository, with the left
 * pane in /src and the right in /dst. Copy, move and link actions write into the opposite pane's
 * folder, so their results are read back under root/dst with plain file I/O. Each action runs
 * through later and await. Any dialog it raises is answered in order while the task is still
 * pending, and await is only called after the last answer. Annotations are stored as files at
 * folder/.annotations/namespace/name, which is how the setup creates them and how copy checks
 * them.
 */
package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.Selection;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The function keys and the selection on a local repository made in the test; the left
 * pane shows /src, the right one /dst.
 */
public class CommanderFileOpsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    private Commander cmd;

    private CommanderList left, right;

    /**
     * src gets a.txt with annotations in namespaces ns1 and ns2, a folder dir holding x.txt, and
     * page.html; dst starts empty.
     */
    @Before
    public void openCommander() throws Exception {
        root = tmp.newFolder("root");
        write("src/a.txt", "alpha");
        write("src/.annotations/ns1/a.txt", "one");
        write("src/.annotations/ns2/a.txt", "two");
        write("src/dir/x.txt", "x");
        write("src/page.html", "<html><body>hi</body></html>");
        new File(root, "dst").mkdir();
        cmd = open(link(localProps(root)));
        left = left(cmd);
        right = right(cmd);
        // The right pane enters dst, so every copy or move from the left pane lands in /dst.
        enter(right, "dst");
        enter(left, "src");
    }

    @After
    public void closeCommander() throws Exception {
        close(cmd);
    }

    @Test
    public void view() throws Exception {
        // F3 on an html document opens the html viewer, on others the read activity's output
        select(left, "page.html");
        // page.html gets the html viewer, not the text editor window opened for a.txt below.
        await(later(new CommanderActions0.ViewAction(cmd)));
        JEditorPane html = (JEditorPane) components(waitWindow("The Simplest Html Editor"), JEditorPane.class).get(0);
        assertTrue(html.getText().contains("hi"));
        select(left, "a.txt");
        await(later(new CommanderActions0.ViewAction(cmd)));
        assertEquals("alpha", editorText(waitWindow("Editor for")));
    }

    @Test
    public void editAndCreate() throws Exception {
        // F4: the write activity's editor writes the text back on Execute
        select(left, "a.txt");
        await(later(new CommanderActions0.EditAction(cmd)));
        Window ed = waitWindow("Editor for");
        setEditorText(ed, "beta");
        // The editor writes only on Execute, so the file is read after the menu action and before
        // the window is disposed.
        menu(ed, "File", "Execute");
        assertEquals("beta", read("src/a.txt"));
        ed.dispose();

        // Shift-F4: a named new document, then its write editor
        focus(left);
        // Create document asks for a name first, then opens the write editor on the new document.
        FutureTask<Object> t = later(left.getActionMap().get("Create document"));
        answerBox("Create", "new.txt");
        await(t);
        ed = waitWindow("Editor for");
        setEditorText(ed, "fresh");
        menu(ed, "File", "Execute");
        assertEquals("fresh", read("src/new.txt"));
        assertTrue(names(left).contains("new.txt"));
    }

    @Test
    public void copy() throws Exception {
        // F5 on a document, with the namespace filter picked in the Annotations dialog
        select(left, "a.txt");
        FutureTask<Object> t = later(new CommanderActions0.CopyAction(cmd));
        Dialog cd = waitDialog("Copy action");
        // Only ns1 is picked in the Annotations dialog, so the ns2 annotation of a.txt must not
        // reach dst.
        click(cd, "Annotations");
        Dialog ad = waitDialog("Annotation list for /src/a.txt");
        pick(ad, "ns1");
        click(ad, "Ok");
        click(cd, "Ok");
        click(waitDialog("Message"), "OK");
        await(t);
        assertEquals("alpha", read("dst/a.txt"));
        assertEquals("one", read("dst/.annotations/ns1/a.txt"));
        assertFalse(new File(root, "dst/.annotations/ns2/a.txt").exists());

        // a folder is copied with its children
        copy("dir", "Copy document");
        assertEquals("x", read("dst/dir/x.txt"));

        // local and global links to a document
        copy("page.html", "Copy local link");
        copy("a.txt", "Copy global link");
        assertEquals("/src/page.html", right.getCurrentFolder().getRepositoryHandler().getDocument("/dst/page.html.link")
                .resolveAsLink().getPath());
        assertEquals("/src/a.txt", right.getCurrentFolder().getRepositoryHandler().getDocument("/dst/a.txt.link")
                .resolveAsLink().getPath());

        // Ctrl-F5 copies the picked annotations onto the document under the opposite cursor
        select(right, "dir");
        select(left, "a.txt");
        t = later(new CommanderActions0.CopyAnnotationsAction(cmd));
        ad = waitDialog("Annotation list for /src/a.txt");
        pick(ad, "ns2");
        click(ad, "Ok");
        click(waitDialog("Message"), "OK");
        await(t);
        assertEquals("two", read("dst/.annotations/ns2/dir"));
    }

    @Test
    public void renameMoveMkdirDelete() throws Exception {
        // one document: F7, F6, F11, F8
        focus(left);
        // F7 asks for the folder name in an input box.
        FutureTask<Object> t = later(new CommanderActions0.CreateFolderAction(cmd));
        answerBox("Make folder", "made");
        await(t);
        assertTrue(new File(root, "src/made").isDirectory());
        select(left, "a.txt");
        t = later(new CommanderActions0.RenameAction(cmd));
        answerBox("Rename", "renamed.txt");
        await(t);
        assertEquals("alpha", read("src/renamed.txt"));
        assertFalse(new File(root, "src/a.txt").exists());
        select(left, "renamed.txt");
        // With no rows selected, Move acts on the cursor row and moves it to the right pane's
        // folder.
        t = later(new CommanderActions0.MoveAction(cmd));
        click(waitDialog("Move"), "Ok");
        await(t);
        assertEquals("alpha", read("dst/renamed.txt"));
        assertTrue(names(right).contains("renamed.txt"));
        select(left, "page.html");
        t = later(new CommanderActions0.DeleteAction(cmd));
        click(waitDialog("Delete"), "Ok");
        await(t);
        assertFalse(new File(root, "src/page.html").exists());

        // a selection: Insert on two rows, F11 moves both, F8 deletes both
        select(left, "dir");
        // Insert adds dir and made to the selection; Move then acts on both rows, not only on the
        // cursor row.
        await(later(new CommanderActions0.SelectAction(cmd)));
        select(left, "made");
        await(later(new CommanderActions0.SelectAction(cmd)));
        t = later(new CommanderActions0.MoveAction(cmd));
        click(waitDialog("Move"), "Ok");
        await(t);
        assertEquals("x", read("dst/dir/x.txt"));
        assertTrue(new File(root, "dst/made").isDirectory() && !new File(root, "src/made").exists());
        // The moved rows are selected again in the right pane, so Delete removes exactly these
        // two.
        for (String name : new String[] {"dir", "made"}) {
            select(right, name);
            await(later(new CommanderActions0.SelectAction(cmd)));
        }
        t = later(new CommanderActions0.DeleteAction(cmd));
        click(waitDialog("Delete"), "Ok");
        await(t);
        assertFalse(new File(root, "dst/dir").exists() || new File(root, "dst/made").exists());
        // renamed.txt was not selected, so it must survive the delete.
        assertTrue(new File(root, "dst/renamed.txt").exists());
    }

    @Test
    public void selection() throws Exception {
        // Insert toggles the row and moves the cursor down
        RepositoryDocument a = select(left, "a.txt");
        // The same Selection object is held through the whole test; every action below changes it
        // in place.
        Selection sel = left.getSessionGroup().getCurrentSelection();
        await(later(new CommanderActions0.SelectAction(cmd)));
        assertTrue(sel.contains(a));
        // Insert also moves the cursor down, so the cursor is no longer on a.txt.
        assertFalse("a.txt".equals(left.getSelectedDocument().getName()));
        select(left, "a.txt");
        await(later(new CommanderActions0.SelectAction(cmd)));
        assertFalse(sel.contains(a));

        // select all, unselect all
        await(later(new CommanderActions0.SelectAllAction(cmd)));
        for (String name : new String[] {"a.txt", "dir", "page.html"})
            assertTrue(name, sel.contains(left.getCurrentFolder().getRepositoryHandler().getDocument("/src/" + name)));
        await(later(new CommanderActions0.UnselectAllAction(cmd)));
        assertTrue(sel.isEmpty());

        // local mode (the default) drops the selection on a folder change, global mode keeps it
        await(later(new CommanderActions0.SelectAllAction(cmd)));
        enter(left, "dir");
        // In the default local mode, changing folder empties the selection.
        assertTrue(sel.isEmpty());
        CommanderPanel panel = (CommanderPanel) SwingUtilities.getAncestorOfClass(CommanderPanel.class, left);
        call(() -> {
            // A mouse press on the selection LED opens the popup menu that switches the mode.
            panel.selLED.dispatchEvent(new MouseEvent(panel.selLED, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
            return null;
        });
        clickPopup("Global selections");
        assertEquals(CommanderList.GLOBAL_SELECTIONS, left.getSelectionMode());
        select(left, "x.txt");
        await(later(new CommanderActions0.SelectAction(cmd)));
        select(left, "[..]");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        // In global mode x.txt stays selected after the pane leaves dir.
        assertTrue(sel.contains(left.getCurrentFolder().getRepositoryHandler().getDocument("/src/dir/x.txt")));
    }

    /** F5 on the named document of the left pane with the copy mode given. */
    private void copy(String name, String mode) throws Exception {
        // Runs F5 on the named row with the given copy mode and confirms the result message.
        select(left, name);
        FutureTask<Object> t = later(new CommanderActions0.CopyAction(cmd));
        Dialog cd = waitDialog("Copy action");
        click(cd, mode);
        click(cd, "Ok");
        click(waitDialog("Message"), "OK");
        await(t);
    }

    /** Types text into the CommanderInputBox titled title and presses Ok. */
    private static void answerBox(String title, String text) throws Exception {
        Dialog d = waitDialog(title);
        // The text goes into the dialog's first text field (index 0).
        type(d, 0, text);
        click(d, "Ok");
    }

    /** Enter on the named folder of list. */
    private void enter(CommanderList list, String name) throws Exception {
        // Places the cursor on the row, then resolves it: on a folder this enters it.
        select(list, name);
        await(later(new CommanderActions0.ResolveAction(cmd)));
    }

    private void write(String path, String content) throws Exception {
        File f = new File(root, path);
        // Parent folders are made first, so paths such as src/.annotations/ns1/a.txt can be
        // written directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
    }

    private String read(String path) throws Exception {
        // Decodes with the platform charset, the same one write used to encode.
        return new String(Files.readAllBytes(new File(root, path).toPath()));
    }
}
