/*
 * Drives a live Commander through its Create object popup, path box, modal chooser,
 * multi-annotator and search dialog, on a temporary local repository holding a.txt, b.txt and
 * sub/inner.txt. Each test acts on the Swing components as a user would, finding dialogs by title
 * and buttons by label through the CommanderTestSupport helpers. Because the actions finish on
 * other threads, each test then polls with waitUntil until the effect shows in the widgets or in
 * the repository. openCommander builds the files and opens the Commander before each test, and
 * closeCommander closes it afterwards, so every test starts from the same three files.
 */
package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ujac.ui.editor.TextArea;

/**
 * Multi-annotator, search, create object, path box and chooser of a Commander
 * on a local repository made in the test.
 */
public class CommanderToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    private Commander cmd;

    @Before
    public void openCommander() throws Exception {
        // The file contents are checked later: chooser reads "aaaa" back from a.txt, and pathBox
        // expects sub to list only inner.txt.
        root = tmp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "aaaa".getBytes());
        Files.write(new File(root, "b.txt").toPath(), "bbbb".getBytes());
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/inner.txt").toPath(), "in".getBytes());
        // The Commander is opened on a link built from the local properties of root, so repository
        // paths such as /sub and /a.txt resolve below this folder.
        cmd = open(link(localProps(root)));
    }

    @After
    public void closeCommander() throws Exception {
        close(cmd);
    }

    /** Popup Create object opens the MOG, which instantiates an object of the chosen factory. */
    @Test
    public void createObject() throws Exception {
        select(left(cmd), "a.txt");
        // The popup action is started as a task, so the test can keep driving the dialogs it opens
        // and wait for the action only at the end.
        FutureTask<Object> action = pick(item(popup(left(cmd)), "Create object"));
        Dialog mog = waitDialog("MOG");
        click(mog, "Instantiate");
        // A confirmation dialog with an empty title follows Instantiate and must be acknowledged
        // before an instance appears.
        click(waitTitled(""), "Ok");
        // The label is taken by its position among the dialog's labels, so adding or reordering
        // labels in the MOG changes which one is read.
        final JLabel instance = (JLabel) components(mog, JLabel.class).get(3);
        waitUntil("no instance made", new Callable<Boolean>() {
            public Boolean call() {
                // The label may first show other text; the wait only ends once it names a rendered
                // instance and not the no-instance text.
                return instance.getText().startsWith("rendered instance") && !instance.getText().contains("no instance");
            }
        });
        click(mog, "Ok");
        // Waiting for the action last lets an exception thrown inside it fail the test.
        await(action);
    }

    /** A typed path opens that folder; other text runs as a command in the local folder shown. */
    @Test
    public void pathBox() throws Exception {
        final CommanderList left = left(cmd);
        focus(left);
        // The path box is the first text field of the CommanderPanel that holds the left list.
        final JTextField box = (JTextField) components(
                (CommanderPanel) SwingUtilities.getAncestorOfClass(CommanderPanel.class, left), JTextField.class).get(0);
        enter(box, "/sub");
        // The leading slash is read from the repository root, so /sub lands in root/sub and the
        // list shows inner.txt alone.
        assertEquals(Arrays.asList("inner.txt"), names(left));

        // Text that is not a path runs in the folder the pane now shows, which is sub after the
        // previous step, so the file is expected at root/sub/made.txt.
        enter(box, "touch made.txt");
        File made = new File(root, "sub/made.txt");
        // The command runs asynchronously, so the file is polled every 50 ms until it exists or
        // TIMEOUT_MS has passed.
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; !made.exists() && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertTrue(made.exists());
    }

    /** The Commander as a modal chooser returns the link of the chosen document, none when cancelled. */
    @Test
    public void chooser() throws Exception {
        DocumentLink chosen = choose("OK");
        // Paths in the link are relative to the repository, so the chosen root/a.txt comes back as
        // /a.txt, with the content written in openCommander.
        assertEquals("/a.txt", chosen.getPath());
        assertEquals("aaaa", RepositoryUtils.readString(chosen.createSession(null, null).getCurrentDocument()));
        // Cancel leaves isOk false, so choose returns null.
        assertNull(choose("Cancel"));
    }

    /** Opens the chooser as the object editors do, puts its cursor on a.txt and presses button. */
    private DocumentLink choose(String button) throws Exception {
        // The chooser opens on the left pane's current folder, which is the repository root here.
        final DocumentLink folder = left(cmd).getCurrentFolder().createDocumentLink();
        // A one-element array lets the task that builds the chooser hand it to the test thread,
        // which needs its list.
        final Commander[] chooser = new Commander[1];
        FutureTask<DocumentLink> choose = new FutureTask<DocumentLink>(new Callable<DocumentLink>() {
            public DocumentLink call() {
                // single pane, modal, on their current folder
                chooser[0] = Commander.createCommanderDialog(left(cmd), folder, true);
                // setVisible on the modal dialog blocks this task until a button closes it;
                // chooser[0] is assigned before that, so it is set by the time waitDialog sees the
                // dialog.
                chooser[0].getDialog().setVisible(true);
                return chooser[0].isOk ? chooser[0].getLink() : null;
            }
        });
        SwingUtilities.invokeLater(choose);
        Dialog dlg = waitDialog("Repository Commander");
        select(chooser[0].getPrimaryList(), "a.txt");
        click(dlg, button);
        // The result arrives only after the dialog closes; get throws a TimeoutException if that
        // takes longer than TIMEOUT_MS.
        return choose.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** The multi-annotator sets and unsets an annotation on the selected documents, and edits / inits XML props. */
    @Test
    public void multiAnnotator() throws Exception {
        final CommanderList left = left(cmd);
        // Both a.txt and b.txt are marked through the list's Select action, so every later set,
        // unset and property change applies to both, as the checks on a and b expect.
        final RepositoryDocument a = select(left, "a.txt");
        await(later(left.getActionMap().get("Select")));
        final RepositoryDocument b = select(left, "b.txt");
        await(later(left.getActionMap().get("Select")));

        // The multi-annotator runs as a task; the test drives its dialog and waits for the task
        // only after Close.
        FutureTask<Object> t = later(new CommanderActions.MultiAnnot(cmd));
        final Dialog ma = waitDialog("Multi Annotator");
        addNamespace(ma, "test.note");
        selectRow(ma, "test.note");
        clickEnabled(ma, "Set");
        Dialog set = waitDialog("Editor for");
        final TextArea area = (TextArea) components(set, TextArea.class).get(0);
        call(new Callable<Object>() {
            public Object call() {
                area.setText("hello");
                return null;
            }
        });
        // Execute followed by Yes writes the editor's text as the test.note annotation of each
        // selected document, which note reads back.
        pick(item(((JDialog) set).getJMenuBar(), "File", "Execute"));
        click(waitDialog("Confirmation"), "Yes");
        waitUntil("annotation not set", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "hello".equals(note(a, "test.note")) && "hello".equals(note(b, "test.note"));
            }
        });
        // The editor is hidden before returning to the multi-annotator for Unset.
        set.setVisible(false);
        selectRow(ma, "test.note");
        clickEnabled(ma, "Unset");
        click(waitDialog("Confirmation"), "Yes");
        waitUntil("annotation not unset", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Asked without creating, a null annotation document means the namespace is gone
                // from the document.
                return a.getAnnotationDocument("test.note", false) == null && b.getAnnotationDocument("test.note", false) == null;
            }
        });

        // XML props: a property added with its initializer, then stored by hand, then all cleared by init
        final String ns = "com.ixnovia.plaant.metadata", prop = "com.ixnovia.security.IsAdmin";
        addNamespace(ma, ns);
        selectRow(ma, ns);
        clickEnabled(ma, "Edit As XML Props");
        final Dialog xp = waitDialog("XMLProperties multisetter");
        call(new Callable<Object>() {
            public Object call() {
                ((JComboBox) components(xp, JComboBox.class).get(1)).setSelectedItem(prop);
                return null;
            }
        });
        // Adding the chosen property writes the value from its initializer into each selected
        // document, read back as "true".
        clickEnabled(xp, "Add");
        waitUntil("property not added", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "true".equals(RepositoryUtils.readProperty(a, ns, prop)) && "true".equals(RepositoryUtils.readProperty(b, ns, prop));
            }
        });
        final JList props = (JList) components(xp, JList.class).get(0);
        waitUntil("property not listed", new Callable<Boolean>() {
            public Boolean call() {
                // The property is selected and edited only once Store is enabled and the list
                // holds exactly the one added property; until then the callable returns false and
                // waitUntil retries.
                if (!enabled(xp, "Store") || props.getModel().getSize() != 1)
                    return false;
                props.setSelectedIndex(0);
                ((JEditorPane) components(xp, JEditorPane.class).get(0)).setText("false");
                return true;
            }
        });
        // Store with Yes writes the edited "false" to both documents.
        clickEnabled(xp, "Store");
        click(waitDialog("Confirmation"), "Yes");
        waitUntil("property not stored", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "false".equals(RepositoryUtils.readProperty(a, ns, prop)) && "false".equals(RepositoryUtils.readProperty(b, ns, prop));
            }
        });
        click(xp, "Cancel");
        selectRow(ma, ns);
        // After its confirmation, Init clears the namespace's properties in both documents and
        // opens a fresh multisetter, which the test then cancels.
        clickEnabled(ma, "Init As XML Props");
        click(waitDialog("Confirmation"), "Yes");
        final Dialog init = waitDialog("XMLProperties multisetter");
        waitUntil("props not initialized", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return RepositoryUtils.readProperty(a, ns, prop) == null && RepositoryUtils.readProperty(b, ns, prop) == null;
            }
        });
        click(init, "Cancel");
        // Closing the multi-annotator ends the task, so await returns.
        click(ma, "Close");
        await(t);
    }

    /**
     * Types ns into the first combo box, presses Add namespace and waits until the table model
     * lists it.
     */
    private static void addNamespace(final Dialog ma, final String ns) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                ((JComboBox) components(ma, JComboBox.class).get(0)).setSelectedItem(ns);
                return null;
            }
        });
        clickEnabled(ma, "Add namespace");
        waitUntil("namespace " + ns + " not listed", new Callable<Boolean>() {
            public Boolean call() {
                return row(ma, ns) >= 0;
            }
        });
    }

    /** Selects ns once no task runs: a task rebuilds the table as it ends, which drops the selection. */
    private static void selectRow(final Dialog ma, final String ns) throws Exception {
        waitUntil("no row " + ns, new Callable<Boolean>() {
            public Boolean call() {
                // While Set is disabled the row counts as missing, so waitUntil keeps retrying
                // until the task is over and the selection can stay.
                int row = enabled(ma, "Set") ? row(ma, ns) : -1;
                if (row >= 0)
                    ((JTable) components(ma, JTable.class).get(0)).setRowSelectionInterval(row, row);
                return row >= 0;
            }
        });
    }

    private static int row(Dialog ma, String ns) {
        // read from the model: a task sets a new model off the event thread, which rebuilds the table's columns meanwhile
        TableModel model = ((JTable) components(ma, JTable.class).get(0)).getModel();
        // Column 0 holds the namespace name; the first matching row is returned, and -1 when none
        // matches.
        for (int i = 0; i < model.getRowCount(); i++)
            if (ns.equals(model.getValueAt(i, 0)))
                return i;
        return -1;
    }

    private static String note(RepositoryDocument doc, String ns) throws Exception {
        RepositoryDocument adoc = doc.getAnnotationDocument(ns, false);
        // Returns null for a document without the annotation, otherwise the annotation's content
        // as a string.
        return adoc == null ? null : RepositoryUtils.readString(adoc);
    }

    /** Search finds the documents by name and content; they open as a session in the other pane. */
    @Test
    public void search() throws Exception {
        Files.write(new File(root, "sub/needle.txt").toPath(), "a needle here".getBytes());
        // Both files contain the needle, but only the .txt one matches the file pattern, so
        // exactly one result is expected.
        Files.write(new File(root, "sub/needle.log").toPath(), "a needle here".getBytes());
        // The left pane shows the root while the files sit in sub, so the search has to run
        // recursively to reach them.
        focus(left(cmd));
        FutureTask<Object> t = pick(item(((javax.swing.JFrame) cmd.getFrame()).getJMenuBar(), "Search", "Search ..."));
        final Dialog dlg = waitDialog("Search");
        call(new Callable<Object>() {
            public Object call() {
                java.util.List<java.awt.Component> f = components(dlg, JTextField.class);
                ((JTextField) f.get(0)).setText("*.txt");
                ((JTextField) f.get(1)).setText("needle");
                ((JTextField) f.get(2)).setText("");
                java.util.List<java.awt.Component> c = components(dlg, javax.swing.JCheckBox.class);
                // regular expression, recursively, in content, content regexp, dive, link regexp
                boolean[] on = { false, true, true, false, false, false };
                for (int i = 0; i < on.length; i++)
                    ((javax.swing.JCheckBox) c.get(i)).setSelected(on[i]);
                return null;
            }
        });
        click(dlg, "Ok");
        await(t);
        // the dialog keeps its settings in the user preferences: leave the defaults to other runs
        for (String key : new String[] { "filePattern", "contentPattern", "contentEncoding", "searchRecursively", "searchInContent" })
            java.util.prefs.Preferences.userNodeForPackage(SearchReplaceBean.class).remove(key);
        // The result opens in the right pane as needle.txt[0], and needle.log is not listed.
        assertEquals(Arrays.asList("needle.txt[0]"), names(right(cmd)));
        assertEquals(2, right(cmd).getSessionGroup().getSessions().length);
        select(right(cmd), "needle.txt[0]");
        assertEquals("a needle here", RepositoryUtils.readString(right(cmd).getSelectedDocument()));
    }

    /** Types text into the path box and presses Enter there. */
    private static void enter(final JTextField box, final String text) throws Exception {
        // The path box's exec action is called directly with a null event in place of an Enter key
        // press, and the test waits for it to finish.
        await(later(new Runnable() {
            public void run() {
                box.setText(text);
                box.getActionMap().get("exec").actionPerformed(null);
            }
        }));
    }
}
