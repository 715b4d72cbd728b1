/*
 * Drives Commander popup and console activities on a secured local repository with a scheduler
 * service. Before each test, a temp root gets a.txt, a script hello.rs and an XMI model. A session
 * opened as the admin "boss" through 1.x keys creates role "editor" and identity "ann". It
 * registers the state machine with the UML model registry, sets that machine on a.txt and closes.
 * A Commander is then opened from the 2.0-form properties. The tests pick menu items, wait for
 * dialogs and click through them with the support helpers, then check the outcome on disk or
 * through the session. After stops the scheduler if it still runs, then closes the Commander.
 */
package com.ixnovia.repository.commander;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovia.active.Registry;
import com.ixnovia.active.Service;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.DefaultLocalRepositoryConfiguration;
import com.ixnovia.repository.impl.scheduler.quartz.QuartzSchedulerService;
import com.ixnovia.repository.impl.scheduler.quartz.QuartzSchedulerServiceConfig;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.statemachine.impl.UMLModelRegistry;
import com.ixnovia.util.ui.Console;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ujac.ui.editor.TextArea;

/**
 * Activities of the popup menu and the console, in a Commander on a secured local
 * repository (logged in as its admin) with a scheduler service, made in the test.
 */
public class CommanderActivitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Id of the scheduler service, looked up both in popupActivities and in closeCommander.
     */
    private static final String SCHEDULER = "com.ixnovia.repository.impl.scheduler.quartz";

    /** initial -> draft --submit--> done */
    private static final String XMI = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<XMI xmi.version='1.1' xmlns:UML='omg.org/UML/1.4'><XMI.content>"
            + "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>"
            + "<UML:Package xmi.id='p' name='flow'><UML:Namespace.ownedElement>"
            + "<UML:Signal xmi.id='sig' name='submit'/><UML:SignalEvent xmi.id='ev' name='submit'>"
            + "<UML:SignalEvent.signal><UML:Signal xmi.idref='sig'/></UML:SignalEvent.signal></UML:SignalEvent>"
            + "<UML:StateMachine xmi.id='sm' name='Simple'><UML:StateMachine.top>"
            + "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex>"
            + "<UML:Pseudostate xmi.id='i0' kind='initial'/><UML:SimpleState xmi.id='draft' name='draft'/>"
            + "<UML:SimpleState xmi.id='done' name='done'/>"
            + "</UML:CompositeState.subvertex></UML:CompositeState></UML:StateMachine.top>"
            + "<UML:StateMachine.transitions>"
            + "<UML:Transition xmi.id='t1'><UML:Transition.source><UML:StateVertex xmi.idref='i0'/></UML:Transition.source>"
            + "<UML:Transition.target><UML:StateVertex xmi.idref='draft'/></UML:Transition.target></UML:Transition>"
            + "<UML:Transition xmi.id='t2'><UML:Transition.source><UML:StateVertex xmi.idref='draft'/></UML:Transition.source>"
            + "<UML:Transition.target><UML:StateVertex xmi.idref='done'/></UML:Transition.target>"
            + "<UML:Transition.trigger><UML:SignalEvent xmi.idref='ev'/></UML:Transition.trigger></UML:Transition>"
            + "</UML:StateMachine.transitions></UML:StateMachine>"
            + "</UML:Namespace.ownedElement></UML:Package></UML:Namespace.ownedElement></UML:Model>"
            + "</XMI.content></XMI>\n";

    private File root;

    private Commander cmd;

    @Before
    public void openCommander() throws Exception {
        root = tmp.newFolder("root");
        // Four bytes of plain text, used by the read, write, encryption and transition steps.
        Files.write(new File(root, "a.txt").toPath(), "aaaa".getBytes());
        // The script echoes its current folder's path; the console test expects "hello from /".
        Files.write(new File(root, "hello.rs").toPath(), "void main() { echo \"hello from \" + cd().getPath(); }".getBytes());
        Files.write(new File(root, "flow.xmi").toPath(), XMI.getBytes("UTF-8"));
        Properties props = props();

        // made as its admin (through the 1.x keys): a user, a role, and a state machine model set on a.txt
        Properties v1 = localProps(root);
        // Same admin credentials as the 2.0 form in props(), here under the older keys.
        v1.setProperty("com.ixnovia.repository.local.force_security", "true");
        v1.setProperty("com.ixnovia.repository.user", "boss");
        v1.setProperty("com.ixnovia.repository.password", "secret");
        RepositoryHandler s = new PropertiesLinkHandler(v1).createSession(null, null);
        s.getSecurityAdministrator().createRole("editor", false);
        s.getSecurityAdministrator().createIdentity("ann", "pw", "editor");
        // The registry's input template is unmarshalled into a DataObject. Three named items are
        // then replaced through set before the data is marshalled back into execute.
        Registry reg = s.getSecurityAdministrator().getModelRegistry(UMLModelRegistry.ID);
        DataObject in = (DataObject) UnmarshallFactory.newInstance().unmarshall(reg.getInputTemplate(null));
        set(in, "UML model path", MarshallingUtils.newStringObject(new File(root, "flow.xmi").getPath()));
        set(in, "State machine name", MarshallingUtils.newStringObject("flow.Simple"));
        set(in, "Diagram image link", MarshallingUtils.newDocumentObject(s.getDocument("/a.txt").createDocumentLink()));
        reg.execute(null, MarshallingUtils.createMarshallStream(in));
        s.getDocument("/a.txt").getSecurityAdministrator().setMachineModel("flow.Simple");
        s.close();

        // Opened only after the admin session is closed, from the 2.0-form properties.
        cmd = open(link(props));
    }

    @After
    public void closeCommander() throws Exception {
        // cmd is null when setUp failed before opening, so there is no scheduler to look up.
        if (cmd != null) {
            Service service = left(cmd).getSessionGroup().getCurrentSession().getServiceById(SCHEDULER);
            // State 0 is stopped, as the service loop below shows (Stop gives 0, Start 1, Pause
            // 2), so a running or paused scheduler is stopped first.
            if (service.getState() != 0)
                service.stop();
        }
        close(cmd);
    }

    /** commander.properties of a local repository with forced security and a scheduler service (2.0 form). */
    private Properties props() {
        // q is "com.ixnovia.repository.services[scheduler]", the prefix of every scheduler key
        // below.
        String r = "com.ixnovia.repository", q = r + ".services[scheduler]";
        Properties p = new Properties();
        p.setProperty(r, "@" + DefaultLocalRepositoryConfiguration.class.getName());
        p.setProperty(r + ".configVersion", "2.0");
        p.setProperty(r + ".mountingPoint", root.getPath());
        p.setProperty(r + ".forceSecurity", "true");
        p.setProperty(r + ".user", "boss");
        p.setProperty(r + ".password", "secret");
        p.setProperty(q, "@" + QuartzSchedulerServiceConfig.class.getName());
        p.setProperty(q + ".serviceClass", QuartzSchedulerService.class.getName());
        p.setProperty(q + ".alias", "scheduler");
        p.setProperty(q + ".scheduler", "CommanderActivitiesTest");
        // The env[...] entries become Quartz settings: no RMI proxy and a SimpleThreadPool with
        // one thread.
        p.setProperty(q + ".env[org.quartz.scheduler.rmi.proxy]", "false");
        p.setProperty(q + ".env[org.quartz.threadPool.class]", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty(q + ".env[org.quartz.threadPool.threadCount]", "1");
        return p;
    }

    /** The popup's executable, filter, service, transition and security activities. */
    @Test
    public void popupActivities() throws Exception {
        // The left list is the one every popup below is opened on.
        final CommanderList left = left(cmd);
        RepositoryHandler session = left.getSessionGroup().getCurrentSession();

        // Executable > read shows the content, > write writes the edited text
        RepositoryDocument a = select(left, "a.txt");
        // The popup path runs from menu to submenu to item; the read activity opens an editor
        // titled after it.
        pick(item(popup(left), "Activities", "Executable", "read"));
        Dialog read = waitDialog("Editor for 'read'");
        final TextArea shown = area(read);
        // The helper returns the Callable's value, so the editor's text can be compared here.
        assertEquals("aaaa", call(new Callable<String>() {
            public String call() {
                return shown.getText();
            }
        }));
        // Hidden so that waitOther, which only considers showing dialogs, won't find it later.
        read.setVisible(false);
        pick(item(popup(left), "Activities", "Executable", "write"));
        Dialog write = waitDialog("Editor for 'write'");
        final TextArea edited = area(write);
        call(new Callable<Object>() {
            public Object call() {
                edited.setText("written");
                return null;
            }
        });
        // Execute sits in the editor's own menu bar; await waits for that menu action to finish.
        await(pick(item(((javax.swing.JDialog) write).getJMenuBar(), "File", "Execute")));
        // The file is polled until it holds the new text, since the write may land after the
        // action returns.
        waitUntil("not written", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "written".equals(new String(Files.readAllBytes(new File(root, "a.txt").toPath())));
            }
        });
        write.setVisible(false);

        // Filters > encryption config encrypts the document with a password
        FutureTask<Object> t = pick(item(popup(left), "Filters", "Default encryption filter", "Encryption filter config"));
        // The encryption config dialog has an empty title.
        Dialog enc = waitTitled("");
        // Row 0 of the data editor is set to "true" and confirmed. Row 1 is typed "pw" and
        // confirmed. Then the main dialog's Ok is pressed, followed by the final confirmation.
        click(edit(enc, 0), "true");
        click(waitOther(enc), "Ok");
        type(edit(enc, 1), 0, "pw");
        click(waitOther(enc), "Ok");
        click(enc, "Ok");
        click(waitOther(enc), "Ok");
        await(t);
        // ISO-8859-1 maps every byte to a character, so the raw file can be searched. Its lack of
        // "written" together with the decrypted read below shows that the document is stored
        // encrypted.
        assertFalse(new String(Files.readAllBytes(new File(root, "a.txt").toPath()), "ISO-8859-1").contains("written"));
        assertEquals("written", RepositoryUtils.readString(a));

        // Filters > monitor config switches the monitor off
        t = pick(item(popup(left), "Filters", "Stream monitor", "Stream monitor config"));
        Dialog mon = waitTitled("");
        // Sets the first item, "Monitor", to false, then confirms the item, the dialog and the
        // final message.
        click(edit(mon, 0), "false");
        click(waitOther(mon), "Ok");
        click(mon, "Ok");
        click(waitOther(mon), "Ok");
        await(t);
        // The monitor setting is read back from the input template of the factory's first activity
        // for a.txt.
        DataObject monitor = (DataObject) UnmarshallFactory.newInstance().unmarshall(
                a.getFilterManager().getFactory("Stream monitor").getActivities()[0].getInputTemplate(a));
        assertFalse(((BooleanObject) monitor.get("Monitor")).getBoolean());

        // Services: start, pause, resume, stop
        Service service = session.getServiceById(SCHEDULER);
        // Each step pairs a menu item with the state it should leave: Start 1, Pause 2, Resume 1,
        // Stop 0. The item name is the failure message.
        for (String[] step : new String[][] { { "Start", "1" }, { "Pause", "2" }, { "Resume", "1" }, { "Stop", "0" } }) {
            await(pick(item(popup(left), "Services", "Quartz Scheduler Service", step[0])));
            assertEquals(step[0], Integer.parseInt(step[1]), service.getState());
        }

        // Transitions > submit moves the document to the next state
        assertEquals("draft", session.getDocument("/a.txt").getStamp().getExpression());
        // The submit transition of the model takes a.txt from draft to done.
        await(pick(item(popup(left), "Activities", "Transitions", "submit")));
        assertEquals("done", session.getDocument("/a.txt").getStamp().getExpression());

        // Security > Set default default role
        t = pick(item(popup(left), "Security", "Set default default role"));
        // The role is chosen in the dialog's first combo box.
        final Dialog role = waitDialog("Select the 'default default' role");
        call(new Callable<Object>() {
            public Object call() {
                ((JComboBox) components(role, JComboBox.class).get(0)).setSelectedItem("editor");
                return null;
            }
        });
        click(role, "Ok");
        // Confirms the message shown after the role is set.
        click(waitOther(role), "Ok");
        await(t);
        // The chosen role is stored as text in .security/defaultRole under the root.
        assertEquals("editor", new String(Files.readAllBytes(new File(root, ".security/defaultRole").toPath())).trim());

        // Security > Security activities on a user document: disable the user
        select(left, ".security");
        // Each ResolveAction is awaited before the next select, so that first .security and then
        // users are entered and ann can be selected.
        await(later(new CommanderActions0.ResolveAction(cmd)));
        select(left, "users");
        await(later(new CommanderActions0.ResolveAction(cmd)));
        select(left, "ann");
        t = pick(item(popup(left), "Security", "Security activitities", "Enable/disable user"));
        Dialog enable = waitDialog("Enable/disable user");
        // Sets the user's enabled flag to false, then confirms.
        click(enable, "false");
        click(enable, "Ok");
        click(waitOther(enable), "Ok");
        await(t);
        // The identity read back through the session is now disabled.
        assertFalse(session.getIdentity("ann").isEnabled());
    }

    /** View > Show/Hide Console shows the console, and a script run from the popup writes there. */
    @Test
    public void console() throws Exception {
        focus(left(cmd));
        // The same menu item toggles the console; the first pick shows it.
        await(pick(item(((javax.swing.JFrame) cmd.getFrame()).getJMenuBar(), "View", "Show/Hide Console")));
        assertTrue(Console.getConsole().isShowing());

        select(left(cmd), "hello.rs");
        // Running hello.rs at the root echoes "hello from " + "/", which the console's first text
        // area should come to contain.
        await(pick(item(popup(left(cmd)), "Activities", "Executable", "execute")));
        final JTextArea out = (JTextArea) components(Console.getConsole(), JTextArea.class).get(0);
        waitUntil("no script output in the console", new Callable<Boolean>() {
            public Boolean call() {
                return out.getText().contains("hello from /");
            }
        });

        // A second pick of the same item hides the console again.
        await(pick(item(((javax.swing.JFrame) cmd.getFrame()).getJMenuBar(), "View", "Show/Hide Console")));
        assertFalse(Console.getConsole().isShowing());
    }

    /** The text area of an activity editor. */
    private static TextArea area(Window editor) {
        // The first TextArea found in the editor window.
        return (TextArea) components(editor, TextArea.class).get(0);
    }

    /** Selects row of the data object editor in d and presses its Edit: returns the item's editor. */
    private static Dialog edit(final Dialog d, final int row) throws Exception {
        // Selects exactly one row (row to row) in the first table, then presses Edit and waits for
        // the item editor it opens.
        call(new Callable<Object>() {
            public Object call() {
                ((JTable) components(d, JTable.class).get(0)).getSelectionModel().setSelectionInterval(row, row);
                return null;
            }
        });
        click(d, "Edit");
        return waitOther(d);
    }

    /** Waits for a showing dialog other than the given ones. */
    private static Dialog waitOther(final Dialog... known) throws Exception {
        // A one-element array lets the anonymous Callable hand back the dialog it finds. known[0]
        // is used in the message, so at least one dialog must be passed.
        final Dialog[] found = new Dialog[1];
        waitUntil("no other dialog than " + known[0].getTitle(), new Callable<Boolean>() {
            public Boolean call() {
                // Scans every window; the last showing dialog not among known is the one kept.
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && !Arrays.asList(known).contains(w))
                        found[0] = (Dialog) w;
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void set(DataObject data, String name, Object value) throws Exception {
        // Finds the item by name, then replaces every slot holding that same object (compared with
        // ==) with value adopted from the old item.
        Object old = data.findObject(name);
        Object[] items = data.getData();
        for (int i = 0; i < items.length; i++)
            if (items[i] == old)
                data.setObject(i, AnnotatedObjectFactory.adopt(value, old));
    }
}
