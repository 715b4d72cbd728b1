package com.ixnovia.repository.commander;

import static org.junit.Assert.fail;

import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.syntax.jedit.JEditTextArea;

/**
 * Drives a Commander in a test (under Xvfb, HEADLESS=false): opens it on a repository made in the
 * test, runs its actions on the event thread and answers the modal dialogs they show.
 * Usage: {@code Commander c = open(link(localProps(dir))); FutureTask t = later(new CopyAction(c));
 * click(waitDialog("Copy action"), "Ok"); ... await(t); close(c);}
 */
public final class CommanderTestSupport {

    /** How long a dialog or an action is waited for. */
    public static final long TIMEOUT_MS = 10000;

    static {
        // MouseEvent's class initialization takes the AWT lock; done before any window shows, it
        // can't deadlock with the X event thread, whose crossing events wait on that initialization
        java.awt.event.MouseEvent.getMouseModifiersText(0);
    }

    private CommanderTestSupport() {
    }

    /** The commander.properties keys of a local repository mounted on root. */
    public static Properties localProps(File root) {
        Properties props = new Properties();
        props.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        props.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getAbsolutePath());
        return props;
    }

    /** The link Commander.main makes from commander.properties. */
    public static DocumentLink link(Properties props) throws Exception {
        return new PropertiesLinkHandler(props);
    }

    /** Opens and shows a dual-pane Commander frame as Commander.main does; each pane gets its own session of link. */
    public static Commander open(final DocumentLink link) throws Exception {
        return call(new Callable<Commander>() {
            public Commander call() {
                // Built and shown on the event thread, as every Swing call here is.
                Commander c = Commander.createCommanderFrame(link, false);
                c.getFrame().setVisible(true);
                return c;
            }
        });
    }

    /** Closes the Commander's sessions and disposes every window left (call in @After). */
    public static void close(final Commander c) throws Exception {
        // The finally block disposes the windows even if closing a list throws. With a null c it
        // only disposes.
        call(new Callable<Object>() {
            public Object call() {
                try {
                    // as the Exit button does: the panels are told they are exiting, then the lists close
                    if (c != null) {
                        for (CommanderList l : new CommanderList[] {left(c), right(c)}) {
                            ((CommanderPanel) SwingUtilities.getAncestorOfClass(CommanderPanel.class, l)).isExiting = true;
                            l.close();
                        }
                    }
                } finally {
                    // Every window is disposed, including dialogs, so nothing carries over to the
                    // next test.
                    for (Window w : Window.getWindows())
                        w.dispose();
                }
                return null;
            }
        });
    }

    /** The left (primary) list. */
    public static CommanderList left(Commander c) {
        return c.getPrimaryList();
    }

    /** The right list (the left one's opposite). */
    public static CommanderList right(Commander c) {
        return c.getPrimaryList().getOpposite();
    }

    /** Gives list the keyboard focus, so that the actions (getFocusedList) work on it. */
    public static void focus(final CommanderList list) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The focus request is asynchronous, so this loops. Each check runs on the event thread,
        // and toFront raises the window before focus is requested.
        while (!call(new Callable<Boolean>() {
            public Boolean call() {
                if (!list.hasFocus()) {
                    SwingUtilities.getWindowAncestor(list).toFront();
                    list.requestFocus();
                }
                return list.hasFocus();
            }
        })) {
            if (System.currentTimeMillis() > end)
                fail("the list gets no focus");
            Thread.sleep(50);
        }
    }

    /** Focuses list and puts its cursor on the row of the named document ("[..]" is row 0). */
    public static RepositoryDocument select(final CommanderList list, final String name) throws Exception {
        focus(list);
        return call(new Callable<RepositoryDocument>() {
            public RepositoryDocument call() {
                for (int i = 0; i < list.getRowCount(); i++) {
                    RepositoryDocument doc = (RepositoryDocument) list.getModel().getValueAt(i, 0);
                    // Row 0 is matched by its "[..]" label, not by a name. A document actually
                    // named "[..]" is never matched.
                    if (i == 0 ? "[..]".equals(name) : doc.getName().equals(name)) {
                        list.getSelectionModel().setSelectionInterval(i, i);
                        // Sets the handler's current document as well as the selection, so actions
                        // see the same row.
                        doc.getRepositoryHandler().setCurrentDocument(doc);
                        return doc;
                    }
                }
                // A failure inside call reaches the caller as an ExecutionException wrapping the
                // AssertionError.
                fail("no row " + name + " in " + names(list));
                return null;
            }
        });
    }

    /** The names shown in list's rows after row 0 ("[..]"). */
    public static List<String> names(final CommanderList list) {
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < list.getModel().getRowCount(); i++)
            names.add(((RepositoryDocument) list.getModel().getValueAt(i, 0)).getName());
        return names;
    }

    /** Starts the action on the event thread (as its button does) without waiting: it may show modal dialogs. */
    public static FutureTask<Object> later(final Action action) {
        return later(new Runnable() {
            public void run() {
                // The action gets a null event.
                action.actionPerformed(null);
            }
        });
    }

    /** Starts r on the event thread without waiting. */
    public static FutureTask<Object> later(Runnable r) {
        // The task's get returns null, or rethrows what the action threw.
        FutureTask<Object> task = new FutureTask<Object>(r, null);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /** Waits until a started action has returned; fails if it threw or if an "Exception" dialog shows. */
    public static void await(FutureTask<?> task) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!task.isDone()) {
            // A modal error dialog would keep the task from finishing, so it is reported at once
            // instead of waiting for the timeout.
            Dialog err = find("Exception");
            if (err != null)
                fail("error dialog: " + texts(err));
            if (System.currentTimeMillis() > end)
                fail("the action did not finish; showing: " + showing());
            Thread.sleep(20);
        }
        // Rethrows the action's exception, wrapped. flush then runs what the action queued.
        task.get();
        flush();
    }

    /** Runs c on the event thread and returns its result. */
    public static <T> T call(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        // On the event thread the task runs directly; queueing it and then waiting would wait on
        // itself.
        if (SwingUtilities.isEventDispatchThread())
            task.run();
        else
            SwingUtilities.invokeLater(task);
        // A blocked event thread surfaces as a TimeoutException after TIMEOUT_MS.
        return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Lets the event thread run what is queued so far. */
    public static void flush() throws Exception {
        // invokeLater runs in order, so when this empty task has run, everything queued before it
        // has run too.
        call(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /** Waits for a showing dialog whose title starts with title (a JOptionPane's default title is "Message", "Input", "Select an Option"). */
    public static Dialog waitDialog(String title) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            Dialog d = find(title);
            if (d != null) {
                // a dialog shown off the event thread posts its "shown" event just after it shows, and a
                // JOptionPane then resets its answer: a click before that event is lost
                Thread.sleep(100);
                flush();
                return d;
            }
            Dialog err = find("Exception");
            // Not a failure when the caller is itself waiting for an "Exception" dialog.
            if (err != null && !title.startsWith("Exception"))
                fail("error dialog instead of " + title + ": " + texts(err));
            if (System.currentTimeMillis() > end)
                fail("no dialog " + title + "; showing: " + showing());
            Thread.sleep(20);
        }
    }

    /** Waits for a showing window (frame or dialog) whose title starts with title. */
    public static Window waitWindow(String title) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && title(w) != null && title(w).startsWith(title)) {
                    // Lets the events that came with the window's showing run before it is used.
                    flush();
                    return w;
                }
            if (System.currentTimeMillis() > end)
                fail("no window " + title + "; showing: " + showing());
            Thread.sleep(20);
        }
    }

    /** The title of a frame or dialog, else null. */
    public static String title(Window w) {
        // Any other window gives null, and the title searches skip it.
        return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
    }

    /** Clicks the item of w's menu bar, e.g. menu(frame, "View", "Refresh"), without waiting for what it opens. */
    public static void menu(final Window w, final String menu, final String item) throws Exception {
        final JMenuItem found = call(new Callable<JMenuItem>() {
            public JMenuItem call() {
                JMenuBar bar = ((RootPaneContainer) w).getRootPane().getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++)
                    if (menu.equals(bar.getMenu(i).getText()))
                        for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                            // getItem gives null for a separator.
                            JMenuItem mi = bar.getMenu(i).getItem(j);
                            if (mi != null && item.equals(mi.getText()))
                                return mi;
                        }
                fail("no menu item " + menu + " > " + item);
                return null;
            }
        });
        // Clicked later, not inside call, so a modal dialog opened by the item does not block the
        // test thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                found.doClick(0);
            }
        });
        flush();
    }

    /** Opens the popup menu of list's selected row (as a right click does) and clicks the item at path, e.g. popup(l, "Activities", "Executable", "read"). */
    public static void popup(final CommanderList list, String... path) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                // With no selected row (-1), row 0 is used.
                Rectangle r = list.getCellRect(Math.max(list.getSelectedRow(), 0), 0, true);
                // A button-3 release flagged as popup trigger, 5 px into the row and at its
                // vertical middle.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
                return null;
            }
        });
        clickPopup(path);
    }

    /** Clicks the item at path of the popup menu showing now (e.g. the selection LED's), without waiting for what it opens. */
    public static void clickPopup(final String... path) throws Exception {
        final JMenuItem found = call(new Callable<JMenuItem>() {
            public JMenuItem call() {
                JPopupMenu pm = null;
                // The last showing popup found wins.
                for (Window w : Window.getWindows())
                    for (Component c : components(w, JPopupMenu.class))
                        if (c.isShowing())
                            pm = (JPopupMenu) c;
                if (pm == null)
                    fail("no popup menu showing");
                MenuElement cur = pm;
                JMenuItem item = null;
                for (String step : path) {
                    item = null;
                    // Within a step the last item with the label wins. A JMenu step descends into
                    // its popup for the next label.
                    for (MenuElement e : cur.getSubElements())
                        if (e instanceof JMenuItem && step.equals(((JMenuItem) e).getText()))
                            item = (JMenuItem) e;
                    if (item == null)
                        fail("no popup item " + step);
                    if (item instanceof JMenu)
                        cur = ((JMenu) item).getPopupMenu();
                }
                // The popup is hidden before the click, so it does not stay showing behind what
                // the item opens.
                pm.setVisible(false);
                return item;
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                found.doClick(0);
            }
        });
        flush();
    }

    /** The text of the editor area of w (ActivityInputTemplateEditor and the like). */
    public static String editorText(final Window w) throws Exception {
        return call(new Callable<String>() {
            public String call() {
                // The first JEditTextArea of the window.
                return ((JEditTextArea) components(w, JEditTextArea.class).get(0)).getText();
            }
        });
    }

    /** Replaces the text of the editor area of w. */
    public static void setEditorText(final Window w, final String text) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                ((JEditTextArea) components(w, JEditTextArea.class).get(0)).setText(text);
                return null;
            }
        });
    }

    /** The showing dialog whose title starts with title, or null. */
    public static Dialog find(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle() != null
                    && ((Dialog) w).getTitle().startsWith(title))
                return (Dialog) w;
        return null;
    }

    /** Sets the text of the index-th text field (in layout order) of window w. */
    public static void type(final Window w, final int index, final String text) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                // The index counts every JTextComponent, text areas included, depth first.
                List<Component> fields = components(w, JTextComponent.class);
                ((JTextComponent) fields.get(index)).setText(text);
                return null;
            }
        });
    }

    /** Clicks the button (or radio/check box) labelled text in window w, on the event thread. */
    public static void click(final Window w, final String text) throws Exception {
        final AbstractButton b = call(new Callable<AbstractButton>() {
            public AbstractButton call() {
                for (Component c : components(w, AbstractButton.class))
                    if (text.equals(((AbstractButton) c).getText()))
                        return (AbstractButton) c;
                fail("no button " + text + " in " + texts(w));
                return null;
            }
        });
        // a click may open a nested modal dialog: don't wait for it
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick(0);
            }
        });
        flush();
    }

    /** Selects the given values in the first JList of window w (e.g. namespaces in an annotation selection dialog). */
    public static void pick(final Window w, final String... values) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                JList l = (JList) components(w, JList.class).get(0);
                l.clearSelection();
                // Values with no element are ignored without failing.
                for (String v : values)
                    for (int i = 0; i < l.getModel().getSize(); i++)
                        if (v.equals(String.valueOf(l.getModel().getElementAt(i))))
                            l.addSelectionInterval(i, i);
                return null;
            }
        });
    }

    /** Clicks the tool bar button of w whose tool tip is tip (e.g. "Log in to current session"), without waiting. */
    public static void tool(final Window w, final String tip) throws Exception {
        final AbstractButton b = call(new Callable<AbstractButton>() {
            public AbstractButton call() {
                for (Component c : components(w, AbstractButton.class))
                    if (tip.equals(((AbstractButton) c).getToolTipText()))
                        return (AbstractButton) c;
                fail("no tool " + tip);
                return null;
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick(0);
            }
        });
        flush();
    }

    /** Answers a JOptionPane input dialog titled title with text, then OK. */
    public static void answer(String title, String text) throws Exception {
        Dialog d = waitDialog(title);
        type(d, 0, text);
        // "OK" is JOptionPane's own label, unlike the "Ok" of the program's dialogs.
        click(d, "OK");
    }

    /** The components of type t inside c, depth first in layout order. */
    public static List<Component> components(Container c, Class<?> t) {
        List<Component> found = new ArrayList<Component>();
        // A match is searched inside as well, so nested instances are found too, parent before
        // child.
        for (Component child : c.getComponents()) {
            if (t.isInstance(child))
                found.add(child);
            if (child instanceof Container)
                found.addAll(components((Container) child, t));
        }
        return found;
    }

    /** The texts of the labels, option pane messages and buttons of a window (for messages). */
    public static String texts(Container w) {
        StringBuilder sb = new StringBuilder();
        // The message objects are appended with their string form.
        for (Component c : components(w, JOptionPane.class))
            sb.append(((JOptionPane) c).getMessage()).append(' ');
        for (Component c : components(w, AbstractButton.class))
            sb.append('[').append(((AbstractButton) c).getText()).append("] ");
        return sb.toString();
    }

    /** The titles of the showing windows. */
    public static String showing() {
        StringBuilder sb = new StringBuilder();
        for (Window w : Window.getWindows())
            if (w.isShowing())
                sb.append(title(w) != null ? title(w) : w.getClass().getSimpleName())
                        .append(": ").append(texts(w)).append("; ");
        return sb.toString();
    }

    // ---- popup and menu items

    /** Shows the popup menu of list's cursor row as a right click (popup trigger) on it does, and returns it. */
    public static javax.swing.JPopupMenu popup(final CommanderList list) throws Exception {
        return call(new Callable<javax.swing.JPopupMenu>() {
            public javax.swing.JPopupMenu call() {
                // A button-3 press flagged as popup trigger, 2 px inside the cursor row; the first
                // showing popup found is returned.
                java.awt.Rectangle r = list.getCellRect(list.getSelectedRow(), 0, true);
                list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
                for (Window w : Window.getWindows())
                    for (Component c : components(w, javax.swing.JPopupMenu.class))
                        if (c.isShowing())
                            return (javax.swing.JPopupMenu) c;
                fail("no popup menu shows");
                return null;
            }
        });
    }

    /** The menu item reached through the labels from menu (a popup menu, a menu or a menu bar). */
    public static javax.swing.JMenuItem item(Container menu, String... labels) {
        // A JMenu keeps its items in its popup, reached through getMenuComponents; other
        // containers list them directly.
        Component[] items = menu instanceof javax.swing.JMenu ? ((javax.swing.JMenu) menu).getMenuComponents()
                : menu.getComponents();
        StringBuilder seen = new StringBuilder();
        for (Component c : items)
            if (c instanceof javax.swing.JMenuItem) {
                javax.swing.JMenuItem item = (javax.swing.JMenuItem) c;
                seen.append('[').append(item.getText()).append("] ");
                // The first match wins. The rest of the labels are looked up in the item taken as
                // a submenu.
                if (labels[0].equals(item.getText()))
                    return labels.length == 1 ? item
                            : item((Container) item, java.util.Arrays.copyOfRange(labels, 1, labels.length));
            }
        fail("no menu item " + labels[0] + " in " + seen);
        return null;
    }

    /** Hides the showing popup menus and starts the item's action on the event thread, as a click on it does. */
    public static FutureTask<Object> pick(final javax.swing.JMenuItem item) {
        return later(new Runnable() {
            public void run() {
                // Closes every open menu and popup before the action runs.
                javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
                item.doClick(0);
            }
        });
    }

    /** Waits for a showing dialog whose title is exactly title (e.g. "" for an object editor). */
    public static Dialog waitTitled(String title) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Unlike waitDialog, the title must be equal, so "" matches only an untitled dialog.
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    flush();
                    return (Dialog) w;
                }
            if (System.currentTimeMillis() > end)
                fail("no dialog titled '" + title + "'; showing: " + showing());
            Thread.sleep(20);
        }
    }

    /** Waits until cond (run on the event thread) holds; fails with what after the timeout. */
    public static void waitUntil(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // cond is run on the event thread each round.
        while (!call(cond)) {
            if (System.currentTimeMillis() > end)
                fail(what + "; showing: " + showing());
            Thread.sleep(20);
        }
    }

    // ---- programs started in a JVM of their own

    /**
     * Runs mainClass (with args) in a new JVM whose working directory is wd, as the README's
     * exec:exec starts a program; fails unless it ends with 0 in time. Returns its output.
     */
    public static String runJava(File wd, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=false"));
        for (String p : new String[] {"javax.xml.parsers.SAXParserFactory", "javax.xml.parsers.DocumentBuilderFactory"})
            if (System.getProperty(p) != null)
                cmd.add("-D" + p + "=" + System.getProperty(p));
        // surefire may run the tests from a manifest-only jar: its property names the real class path
        cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path")), mainClass));
        cmd.addAll(java.util.Arrays.asList(args));
        // Output goes to a file rather than a pipe, so the child never blocks on a full pipe while
        // this waits.
        File out = File.createTempFile("java", ".out");
        try {
            Process p = new ProcessBuilder(cmd).directory(wd).redirectErrorStream(true).redirectOutput(out).start();
            p.getOutputStream().close();
            // Twice TIMEOUT_MS, 20 s.
            boolean ended = p.waitFor(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A child that did not end is killed and waited for, so its output file is complete.
            // exitValue is only read when the child ended.
            if (!ended)
                p.destroyForcibly().waitFor();
            String text = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
            if (!ended || p.exitValue() != 0)
                fail(mainClass + (ended ? " ended with " + p.exitValue() : " did not end") + ":\n" + text);
            return text;
        } finally {
            out.delete();
        }
    }

    /**
     * Runs user on a thread of its own, as the person at the screen of a program started in this
     * JVM by runJava: if it fails, the JVM ends with 1 after printing why.
     */
    public static void user(final Callable<?> user) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    user.call();
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Exit code 1 makes runJava fail, with this stack trace in the output it
                    // reports.
                    System.exit(1);
                }
            }
        }, "user");
        // A daemon, so it never keeps the JVM alive. The program ends through System.exit.
        t.setDaemon(true);
        t.start();
    }

    /** Waits until the button labelled text in w is enabled (background work done), then clicks it. */
    public static void clickEnabled(final Window w, final String text) throws Exception {
        waitUntil("button " + text + " stays disabled", new Callable<Boolean>() {
            public Boolean call() {
                return enabled(w, text);
            }
        });
        click(w, text);
    }

    /** Whether window w holds the button labelled text and it is enabled (a running task disables its dialog's buttons). */
    public static boolean enabled(Window w, String text) {
        for (Component c : components(w, AbstractButton.class))
            if (text.equals(((AbstractButton) c).getText()))
                return c.isEnabled();
        // A missing button counts as disabled, so clickEnabled waits and then fails on timeout.
        return false;
    }
}
