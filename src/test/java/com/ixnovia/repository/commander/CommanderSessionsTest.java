/*
 * Tests sessions, login and logout, the annotations dialog and the read and write meters of a
 * Commander. The repository runs with security on and is set up through a separate admin session
 * before the Commander opens. The setup then writes a.txt with an ns1 annotation, and an empty
 * folder sub. Actions are started with later and waited for with await. Any dialog they raise is
 * answered while the task is still pending. Swing state is read through call. The login-state
 * labels userLED and roleLED of the pane's CommanderPanel, and the TimeMeter labels, are checked
 * directly.
 */
package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositorySessionGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sessions, login and logout, the annotations dialog and the meters, in a Commander on
 * a local repository made in the test.
 */
public class CommanderSessionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    private Commander cmd;

    private CommanderList left, right;

    @Before
    public void openCommander() throws Exception {
        root = tmp.newFolder("root");
        // a repository with security on: the first credentials make the administrator boss, who
        // adds the user ann with role editor; the Commander's sessions log in as boss
        Properties props = localProps(root);
        // These credentials serve both the admin session below and the Commander's sessions, since
        // both are made from the same props.
        props.setProperty("com.ixnovia.repository.user", "boss");
        props.setProperty("com.ixnovia.repository.password", "secret");
        props.setProperty("com.ixnovia.repository.local.force_security", "true");
        RepositoryHandler admin = link(props).createSession(null, null);
        admin.getSecurityAdministrator().createRole("editor", false);
        admin.getSecurityAdministrator().createIdentity("ann", "second", "editor");
        // The admin session is closed before the files are written and the Commander opens on the
        // same properties.
        admin.close();
        Files.write(new File(root, "a.txt").toPath(), "alpha".getBytes());
        new File(root, ".annotations/ns1").mkdirs();
        Files.write(new File(root, ".annotations/ns1/a.txt").toPath(), "one".getBytes());
        new File(root, "sub").mkdir();
        cmd = open(link(props));
        left = left(cmd);
        right = right(cmd);
    }

    @After
    public void closeCommander() throws Exception {
        close(cmd);
    }

    @Test
    public void sessions() throws Exception {
        RepositorySessionGroup lg = left.getSessionGroup(), rg = right.getSessionGroup();
        // clone, rename and close a session of the left pane: the clone shows the same folder
        select(left, "sub");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        // The clone starts in the current folder, /sub, as the assertions check.
        FutureTask<Object> t = later(new CommanderActions.CloneSessionAction(cmd));
        answer("Input", "clone");
        await(t);
        assertEquals(2, lg.getSessions().length);
        assertEquals("clone", lg.getCurrentSession().getAlias());
        assertEquals("/sub", left.getCurrentFolder().getPath());
        t = later(new CommanderActions0.RenameSessionAction(cmd));
        answer("Input", "renamed");
        await(t);
        assertEquals("renamed", lg.getCurrentSession().getAlias());
        t = later(new CommanderActions0.CloseSessionAction(cmd));
        click(waitDialog("Leave session?"), "Yes");
        await(t);
        assertEquals(1, lg.getSessions().length);
        // the last session stays
        t = later(new CommanderActions0.CloseSessionAction(cmd));
        click(waitDialog("Message"), "OK");
        await(t);
        assertEquals(1, lg.getSessions().length);

        // clone in the opposite pane, from the row's popup menu
        select(left, "[..]");
        // The left pane is still in /sub with its cursor on [..], so the clone in the right pane
        // opens on /sub.
        popup(left, "Clone session in opposite panel");
        answer("Input", "twin");
        flush();
        assertEquals(2, rg.getSessions().length);
        assertEquals("twin", rg.getCurrentSession().getAlias());
        assertEquals("/sub", right.getCurrentFolder().getPath());
        select(left, "[..]");
        // Resolving [..] takes the left pane back to the root before the search.
        await(later(new CommanderActions0.ResolveAction(cmd)));

        // Search > Save jar/zip when closed acts on a search result pane only
        focus(left);
        t = later(new CommanderActions.SearchAction(cmd));
        Dialog search = waitDialog("Search");
        // The pattern goes into the first text field of the Search dialog.
        type(search, 0, "*.txt");
        click(search, "Ok");
        await(t);
        // the search runs in the background and then opens its result in the other pane
        waitUntil("search result", () -> !names(right).isEmpty() && names(right).get(0).startsWith("a.txt"));
        focus(right);
        menu(cmd.getFrame(), "Search", "Save jar/zip when closed");
        // A freshly made button model reports the focused pane's state. It is selected while the
        // right pane shows the search result.
        assertTrue(new CommanderActions.SaveJarsWhenClosedButtonModel(cmd).isSelected());
        focus(left);
        // With the left pane, an ordinary listing, focused, the same model is disabled.
        assertFalse(new CommanderActions.SaveJarsWhenClosedButtonModel(cmd).isEnabled());
    }

    @Test
    public void loginAndLogout() throws Exception {
        CommanderPanel panel = (CommanderPanel) SwingUtilities.getAncestorOfClass(CommanderPanel.class, left);
        focus(left);
        // The Commander's sessions log in as boss from the properties.
        assertEquals("boss", panel.userLED.getText());
        login("ann", "second");
        assertEquals("ann", panel.userLED.getText());
        // ann was created with role editor in setup, and the role label reflects it.
        assertEquals("editor", panel.roleLED.getText());
        // after logout the list asks for a login again
        tool(cmd.getFrame(), "Log out of current session");
        assertEquals("n/a", panel.userLED.getText());
        // After logout the pane asks for a login at once; it is cancelled so the user stays logged
        // out.
        click(waitDialog("Repository login"), "Cancel");
        // a wrong password is refused
        tool(cmd.getFrame(), "Log in to current session");
        Dialog d = waitDialog("Repository login");
        type(d, 0, "ann");
        type(d, 1, "wrong");
        click(d, "Ok");
        click(waitDialog("Security subsystem exception"), "OK");
        flush();
        // The refused login leaves the user label at n/a.
        assertEquals("n/a", panel.userLED.getText());
    }

    @Test
    public void annotations() throws Exception {
        select(left, "a.txt");
        await(later(new CommanderActions.ShowAnnotationsDialogAction(cmd)));
        Dialog d = waitDialog("Annotations");
        // add a namespace, edit the existing one as a document, unset the new one
        click(d, "Add namespace");
        answer("Input", "ns3");
        // namespaces sorts the rows, so the check does not depend on table order.
        assertEquals("[ns1, ns3]", namespaces(d).toString());
        selectRow(d, "ns1");
        click(d, "Edit as document");
        Window ed = waitWindow("Editor for");
        assertEquals("one", editorText(ed));
        setEditorText(ed, "uno");
        menu(ed, "File", "Execute");
        // Editing the namespace as a document writes the annotation file .annotations/ns1/a.txt.
        assertEquals("uno", new String(Files.readAllBytes(new File(root, ".annotations/ns1/a.txt").toPath())));
        ed.dispose();
        selectRow(d, "ns3");
        click(d, "Unset");
        // Unset asks for confirmation before removing the namespace.
        click(waitDialog("Select an Option"), "Yes");
        assertEquals("[ns1]", namespaces(d).toString());
    }

    @Test
    public void meters() throws Exception {
        List<Component> meters = components(cmd.getFrame(), JLabel.class);
        // Labels are filtered by simple class name, which keeps only TimeMeter instances. Exactly
        // two are expected: index 0 for reads, index 1 for writes.
        meters.removeIf(c -> !c.getClass().getSimpleName().equals("TimeMeter"));
        assertEquals(2, meters.size());
        // F3 reads a document: the read meter (green) moves; F5 writes one: the write meter (blue)
        select(left, "a.txt");
        await(later(new CommanderActions0.ViewAction(cmd)));
        assertTrue(painted(meters.get(0), Color.GREEN));
        select(right, "sub");
        // The right pane enters sub, so the copy below writes a.txt into /sub.
        await(later(new CommanderActions0.ResolveAction(cmd)));
        select(left, "a.txt");
        FutureTask<Object> t = later(new CommanderActions0.CopyAction(cmd));
        click(waitDialog("Copy action"), "Ok");
        click(waitDialog("Message"), "OK");
        await(t);
        assertTrue(painted(meters.get(1), Color.BLUE));
    }

    /** True if the meter, painted now, shows some pixels of colour c. */
    private static boolean painted(Component meter, Color c) throws Exception {
        // Paints the meter into an off-screen image clipped to its bounds. It then scans only the
        // middle row for an exact RGB match, so a colour present only in other rows is not found.
        return call(() -> {
            BufferedImage img = new BufferedImage(meter.getWidth(), meter.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setClip(0, 0, meter.getWidth(), meter.getHeight());
            meter.paint(g);
            g.dispose();
            for (int x = 0; x < img.getWidth(); x++)
                if (img.getRGB(x, img.getHeight() / 2) == c.getRGB())
                    return true;
            return false;
        });
    }

    /**
     * The user name goes into field 0 and the password into field 1. flush lets the labels update
     * before the caller checks them.
     */
    private void login(String user, String password) throws Exception {
        tool(cmd.getFrame(), "Log in to current session");
        Dialog d = waitDialog("Repository login");
        type(d, 0, user);
        type(d, 1, password);
        click(d, "Ok");
        flush();
    }

    /**
     * Reads column 0 of the dialog's first table. String.valueOf turns a null cell into "null"
     * instead of failing.
     */
    private static List<String> namespaces(Dialog d) throws Exception {
        return call(() -> {
            JTable t = (JTable) components(d, JTable.class).get(0);
            List<String> l = new ArrayList<String>();
            for (int i = 0; i < t.getRowCount(); i++)
                l.add(String.valueOf(t.getValueAt(i, 0)));
            Collections.sort(l);
            return l;
        });
    }

    /**
     * setRowSelectionInterval replaces the selection, so if several rows match, the last one stays
     * selected.
     */
    private static void selectRow(Dialog d, String ns) throws Exception {
        call(() -> {
            JTable t = (JTable) components(d, JTable.class).get(0);
            for (int i = 0; i < t.getRowCount(); i++)
                if (ns.equals(t.getValueAt(i, 0)))
                    t.setRowSelectionInterval(i, i);
            return null;
        });
    }
}
