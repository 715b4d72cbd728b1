package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.*;

import com.ixnovia.repository.commander.mannot.MultiAnnotator;
import com.ixnovia.repository.impl.PropertiesLinkHandler;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * StatusBar's and MultiAnnotator's mains.
 */
public class CommanderMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The namespace the user picks in the combo box, and the folder name under .annotations where
     * its document lands; both uses must stay the same.
     */
    private static final String NS = "com.ixnovia.plaant.config";

    /** The annotation document that MultiAnnotator's main writes, under its working directory. */
    private static final String ANNOTATION = "h:/tmp/static/.security/roles/.annotations/" + NS + "/admin";

    @After
    public void dispose() throws Exception {
        // No Commander is held here, so this only disposes the windows left showing, such as the
        // StatusBar demo frame.
        close(null);
    }

    /** The demo frame shows the three parts of the bar and its grip. */
    @Test
    public void statusBar() throws Exception {
        StatusBar.main(new String[0]);
        Window frame = waitWindow("testik");
        List<String> texts = new ArrayList<String>();
        JLabel pad = call(() -> {
            JLabel last = null;
            // Labels come depth first in layout order, so the last one collected is the grip label
            // returned as pad.
            for (java.awt.Component c : components(frame, JLabel.class)) {
                texts.add(((JLabel) c).getText());
                last = (JLabel) c;
            }
            return last;
        });
        // The expected string fixes both the label texts and their order.
        assertEquals("[  C:\\testik, project:, PAD]", texts.toString());
        BufferedImage img = new BufferedImage(pad.getWidth(), pad.getHeight(), BufferedImage.TYPE_INT_RGB);
        call(() -> {
            pad.paint(img.getGraphics());
            return null;
        });
        // A pixel 4 in from the right and 3 up from the bottom of the pad, inside the grip's
        // drawing; black there means the grip was painted.
        assertEquals(Color.BLACK.getRGB(), img.getRGB(pad.getWidth() - 4, pad.getHeight() - 3));
    }

    /**
     * MultiAnnotator in its own JVM, in the working directory that holds the repository its main names: the
     * user adds a namespace to the admin role document, then sets its content.
     */
    public static void main(String[] args) throws Exception {
        user(() -> {
            Window frame = waitWindow("Test");
            JTable table = (JTable) components(frame, JTable.class).get(0);
            // Waits for the first listing before a namespace is chosen and added.
            waitUntil("no namespaces listed", () -> table.getRowCount() > 0);
            call(() -> {
                ((JComboBox) components(frame, JComboBox.class).get(0)).setSelectedItem(NS);
                return null;
            });
            click(frame, "Add namespace");
            // The added row is selected inside the wait, on the event thread, so that "Set" acts
            // on NS's row.
            waitUntil("namespace not added", () -> {
                for (int i = 0; i < table.getRowCount(); i++)
                    if (NS.equals(table.getValueAt(i, 0))) {
                        table.getSelectionModel().setSelectionInterval(i, i);
                        return true;
                    }
                return false;
            });
            click(frame, "Set");
            Window editor = waitWindow("Editor for");
            setEditorText(editor, "set by the test");
            tool(editor, "Executes the activity (Ctrl-S)");
            click(waitDialog("Confirmation"), "Yes");
            File annotation = new File(ANNOTATION);
            // The document is polled until it exists and holds exactly the text, read as UTF-8.
            waitUntil("not set", () -> annotation.exists()
                    && "set by the test".equals(new String(Files.readAllBytes(annotation.toPath()), "UTF-8")));
            // The user thread is a daemon, so this exit, with 0, is what ends the JVM and tells
            // runJava it passed.
            System.exit(0);
            return null;
        });
        // The user thread starts first; it waits for the window that main shows.
        MultiAnnotator.main(args);
    }

    /** MultiAnnotator's main, run through this class's main in a JVM of its own, sets the admin role's annotation. */
    @Test
    public void multiAnnotator() throws Exception {
        File wd = tmp.newFolder("wd");
        // the repository that the main names, with its security store (made by its first credentials)
        Properties p = localProps(new File(wd, "h:/tmp/static"));
        p.setProperty("com.ixnovia.repository.local.force_security", "true");
        p.setProperty("com.ixnovia.repository.user", "boss");
        p.setProperty("com.ixnovia.repository.password", "secret");
        // The mounting point must exist before the first session opens on it.
        new File(wd, "h:/tmp/static").mkdirs();
        // Opening and closing one session with force_security makes the store with boss's
        // credentials; the handler is not kept.
        new PropertiesLinkHandler(p).createSession(null, null).close();
        // The working directory is wd, so the relative paths in MultiAnnotator's main and in
        // ANNOTATION both resolve inside the temporary folder.
        runJava(wd, CommanderMainsTest.class.getName());
        assertEquals("set by the test", new String(Files.readAllBytes(new File(wd, ANNOTATION).toPath()), "UTF-8"));
    }
}
