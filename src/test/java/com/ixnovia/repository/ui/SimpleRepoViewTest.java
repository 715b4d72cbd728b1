/*
 * Opens a JFileChooser backed by SimpleRepoView over a session group of two local repositories
 * made in temporary folders. The dialog is driven through CommanderTestSupport helpers such as
 * later, call, waitDialog, waitUntil, tool and click. It checks that the roots combo box shows
 * both sessions and that the file list shows the first repository's file. It also checks that the
 * New Folder button makes a folder in that repository and that choosing a file returns a
 * SimpleRepoFile with its repository path. The @After method closes the dialogs and then the
 * group.
 */
package com.ixnovia.repository.ui;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.*;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;
import com.ixnovia.repository.impl.PropertiesLinkHandler;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JFileChooser over SimpleRepoView browses the sessions of a group, two local repositories
 * made in the test.
 */
public class SimpleRepoViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RepositorySessionGroup group;

    @After
    public void closeAll() throws Exception {
        close(null);
        group.close();
    }

    /**
     * Each repository holds one file whose content is its own name. It is opened under the alias
     * through a properties link built by localProps.
     */
    private RepositoryHandler repository(String alias, String file) throws Exception {
        File root = tmp.newFolder(alias);
        Files.write(new File(root, file).toPath(), file.getBytes());
        return new PropertiesLinkHandler(localProps(root)).createSession(alias, null);
    }

    /** The names of the files that the first list or combo box (t) of d shows. */
    private static List<String> items(Dialog d, Class<?> t) throws Exception {
        return call(() -> {
            List<String> items = new ArrayList<String>();
            Object c = components(d, t).get(0);
            // List and combo box keep different model types, so the model is taken from whichever
            // component this is. Each element is cast to File, and its getName is the shown name.
            javax.swing.ListModel m = c instanceof JList ? ((JList) c).getModel() : ((JComboBox) c).getModel();
            for (int i = 0; i < m.getSize(); i++)
                items.add(((File) m.getElementAt(i)).getName());
            return items;
        });
    }

    @Test
    public void chooserListsTheRootsAndMakesAFolder() throws Exception {
        RepositoryHandler docs = repository("docs", "a.txt");
        group = RepositoryController.getInstance().createGroup(false);
        // Both sessions join one group, so the chooser's roots combo box lists them as docs: and
        // more:.
        group.addSession(docs, null, true);
        group.addSession(repository("more", "b.txt"), null, false);

        JFileChooser chooser = new JFileChooser(new SimpleRepoView(group));
        int[] answer = new int[1];
        // showOpenDialog blocks until the dialog closes, so it runs through later and stores its
        // result in answer[0]; await(shown) below waits for it.
        FutureTask<Object> shown = later(() -> answer[0] = chooser.showOpenDialog(null));
        Dialog d = waitDialog("Open");
        List<String> roots = items(d, JComboBox.class);
        assertTrue(roots.toString(), roots.contains("docs:") && roots.contains("more:"));
        // Retries until the file list shows a.txt, which belongs to the first root, docs.
        waitUntil("the first root is not listed", () -> items(d, JList.class).contains("a.txt"));

        // the chooser's New Folder button makes a folder in the repository
        tool(d, javax.swing.UIManager.getString("FileChooser.newFolderToolTipText"));
        // The button is found by the look and feel's New Folder tooltip text. The folder must then
        // appear as /New Folder in the docs repository itself.
        waitUntil("no new folder", () -> docs.getDocument("/New Folder") instanceof RepositoryFolder);
        // once its list shows the folder, the chooser edits the name; Enter keeps it
        waitUntil("the new name is not edited", () -> !components((JList) components(d, JList.class).get(0), JTextField.class).isEmpty());
        // postActionEvent on the list's editing text field acts as pressing Enter, keeping the
        // default name.
        call(() -> {
            ((JTextField) components((JList) components(d, JList.class).get(0), JTextField.class).get(0)).postActionEvent();
            return null;
        });

        // a.txt is found by scanning the model, since its index depends on the listing order once
        // the new folder is also listed.
        call(() -> {
            JList list = (JList) components(d, JList.class).get(0);
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (((File) list.getModel().getElementAt(i)).getName().equals("a.txt"))
                    list.setSelectedIndex(i);
            return null;
        });
        click(d, "Open");
        await(shown);
        assertEquals(JFileChooser.APPROVE_OPTION, answer[0]);
        // The selected file is a SimpleRepoFile, and its repository path is relative to the root
        // of docs.
        assertEquals("/a.txt", ((SimpleRepoFile) chooser.getSelectedFile()).getRepositoryPath());
    }
}
