/*
 * Runs one browsing scenario in a Commander frame over a repository built in a temporary folder.
 * The scenario enters and leaves a folder, opens a link in the opposite pane as a second session,
 * switches back with the session combo, moves focus, uses type-ahead and sorts by a column header.
 * Each step starts an action through later or call, then waits with await or flush before
 * asserting. That way the checks see the pane after the action has finished. The Commander opened
 * in setup is closed after the test.
 */
package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovia.repository.util.RepositoryUtils;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Browsing in a Commander on a local repository made in the test.
 */
public class CommanderBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Commander cmd;

    /**
     * The two files differ in size on purpose: a.txt holds 4 bytes and b.txt 1 byte, which the
     * size sort at the end relies on.
     */
    @Before
    public void openCommander() throws Exception {
        File root = tmp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "aaaa".getBytes());
        Files.write(new File(root, "b.txt").toPath(), "b".getBytes());
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/inner.txt").toPath(), "in".getBytes());
        cmd = open(link(localProps(root)));
    }

    @After
    public void closeCommander() throws Exception {
        close(cmd);
    }

    @Test
    public void browse() throws Exception {
        CommanderList left = left(cmd), right = right(cmd);
        // containsAll, not equals, so rows other than these three do not fail the check.
        assertTrue(names(left).containsAll(Arrays.asList("a.txt", "b.txt", "sub")));

        // Enter on a folder enters it, on [..] goes up
        select(left, "sub");
        // Before the action completes, names would still report the root listing.
        await(later(new CommanderActions0.ResolveAction(cmd)));
        assertEquals(Arrays.asList("inner.txt"), names(left));
        select(left, "[..]");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        assertTrue(names(left).containsAll(Arrays.asList("a.txt", "b.txt", "sub")));

        // Ctrl-Enter on a link document opens it in the opposite pane, as a new session on the linked folder
        RepositoryUtils.copyLocalLink(left.getCurrentFolder().getRepositoryHandler().getDocument("/sub"),
                left.getCurrentFolder(), "sub.link");
        // The link is made through RepositoryUtils, outside the list, so the pane is refreshed
        // before sub.link can be selected.
        await(later(new CommanderActions0.RefreshAction(cmd)));
        select(left, "sub.link");
        await(later(new CommanderActions0.ResolveInOppositeAction(cmd)));
        assertEquals(Arrays.asList("inner.txt"), names(right));
        // Two sessions: the pane's first one and the one opened on the link's target folder.
        assertEquals(2, right.getSessionGroup().getSessions().length);

        // the session combo switches the pane back to its first session
        JComboBox<?> combo = (JComboBox<?>) components(
                (Container) SwingUtilities.getAncestorOfClass(CommanderPanel.class, right), JComboBox.class).get(0);
        // Index 0 is the pane's first session, the one shown before the link was resolved.
        call(() -> { combo.setSelectedIndex(0); return null; });
        flush();
        assertEquals(right.getSessionGroup().getSessions()[0], right.getSessionGroup().getCurrentSession());

        // Tab focuses the opposite list
        focus(left);
        // Focus moves asynchronously, so focusOf polls instead of checking once.
        await(later(left.getActionMap().get("Focus opposite")));
        focusOf(right);

        // type-ahead: "b" puts the cursor on b.txt
        select(left, "a.txt");
        call(() -> {
            // A KEY_TYPED event carries only the character; starting from a.txt, typing 'b' must
            // move the cursor to the first name starting with b.
            left.dispatchEvent(new KeyEvent(left, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'b'));
            return null;
        });
        flush();
        assertEquals("b.txt", left.getSelectedDocument().getName());

        // a click on the size column header sorts by size
        call(() -> {
            // Column 2 is the size column; the press goes to the centre of its header rectangle.
            Rectangle r = left.getTableHeader().getHeaderRect(2);
            left.getTableHeader().dispatchEvent(new MouseEvent(left.getTableHeader(), MouseEvent.MOUSE_PRESSED, 0, 0,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        flush();
        // Ascending by size: b.txt (1 byte) must come before a.txt (4 bytes).
        assertTrue(names(left).indexOf("b.txt") < names(left).indexOf("a.txt"));
    }

    /**
     * Polls every 20 ms until the list has focus, and fails once TIMEOUT_MS has passed.
     */
    private static void focusOf(CommanderList list) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!call(() -> list.hasFocus())) {
            assertTrue("focus did not move", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
