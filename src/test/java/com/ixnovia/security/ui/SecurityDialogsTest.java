/*
 * Drives SecuritySubjectDialog and RegistriesDialog the way a user would, through the statically
 * imported CommanderTestSupport helpers that open menus, pick list entries, type into fields,
 * click buttons and wait for dialogs by title. Before each test, makeRepository writes doc.txt,
 * the XMI model and a small PNG straight into a fresh folder. It then opens a force-security
 * session as boss, creates the role editor and registers wf.Doc with the PNG as its diagram;
 * closeAll disposes of the Commander and the session afterwards. The popup test goes step by step
 * from setting the model to unsetting it, checking each change on the document itself, and ends in
 * the registries dialog. The two main tests first make the session current through
 * RepositoryController, because each main works on the current session.
 */
package com.ixnovia.security.ui;

import static com.ixnovia.repository.commander.CommanderTestSupport.*;
import static org.junit.Assert.*;

import com.ixnovia.model.PriorityConditionImpl;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.commander.Commander;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.JavaClassActivityRegistry;
import com.ixnovia.statemachine.impl.UMLModelRegistry;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SecuritySubjectDialog and RegistriesDialog, from the Commander's popup and from their mains, on
 * a local repository made in the test with its admin logged in.
 */
public class SecurityDialogsTest {

    /**
     * A fresh folder per test keeps the repository, its security data and registrations from
     * leaking between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * draft --submit--> review { checking }, which never completes by itself; its transition
     * without a trigger leads to done.
     */
    private static final String XMI = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<XMI xmi.version='1.1' xmlns:UML='omg.org/UML/1.4'><XMI.content>"
            + "<UML:Model xmi.id='m' name='M'><UML:Namespace.ownedElement>"
            + "<UML:Package xmi.id='p' name='wf'><UML:Namespace.ownedElement>"
            + "<UML:Signal xmi.id='sig' name='submit'/><UML:SignalEvent xmi.id='ev' name='submit'>"
            + "<UML:SignalEvent.signal><UML:Signal xmi.idref='sig'/></UML:SignalEvent.signal></UML:SignalEvent>"
            + "<UML:StateMachine xmi.id='sm' name='Doc'><UML:StateMachine.top>"
            + "<UML:CompositeState xmi.id='top' name='top'><UML:CompositeState.subvertex>"
            + "<UML:Pseudostate xmi.id='i0' kind='initial'/><UML:SimpleState xmi.id='draft' name='draft'/>"
            + "<UML:CompositeState xmi.id='review' name='review'><UML:CompositeState.subvertex>"
            + "<UML:Pseudostate xmi.id='i1' kind='initial'/><UML:SimpleState xmi.id='checking' name='checking'/>"
            + "</UML:CompositeState.subvertex></UML:CompositeState>"
            + "<UML:SimpleState xmi.id='done' name='done'/>"
            + "</UML:CompositeState.subvertex></UML:CompositeState></UML:StateMachine.top>"
            + "<UML:StateMachine.transitions>"
            + transition("t1", "i0", "draft", false) + transition("t2", "draft", "review", true)
            + transition("t3", "i1", "checking", false) + transition("t4", "review", "done", false)
            + "</UML:StateMachine.transitions></UML:StateMachine>"
            + "</UML:Namespace.ownedElement></UML:Package></UML:Namespace.ownedElement></UML:Model>"
            + "</XMI.content></XMI>\n";

    /**
     * Builds one XMI transition from src to trg; only when submit is true does it get a trigger,
     * the SignalEvent ev. For example, transition("t4", "review", "done", false) yields the
     * transition with no trigger that the Commander's Transitions menu runs.
     */
    private static String transition(String id, String src, String trg, boolean submit) {
        return "<UML:Transition xmi.id='" + id + "'><UML:Transition.source><UML:StateVertex xmi.idref='" + src
                + "'/></UML:Transition.source><UML:Transition.target><UML:StateVertex xmi.idref='" + trg
                + "'/></UML:Transition.target>"
                + (submit ? "<UML:Transition.trigger><UML:SignalEvent xmi.idref='ev'/></UML:Transition.trigger>" : "")
                + "</UML:Transition>";
    }

    /**
     * Repository folder, recreated for every test by makeRepository.
     */
    private File root;

    /**
     * Connection properties shared by the session and by the Commander link the popup test opens.
     */
    private Properties props;

    /**
     * Set only by the popup test; closeAll passes it to close in every test.
     */
    private Commander cmd;

    /**
     * Session logged in as boss, made current only by the tests that start a main.
     */
    private RepositoryHandler session;

    /** The repository, logged in as its first user (its admin), with the role editor, the model wf.Doc (with a diagram) and doc.txt. */
    @Before
    public void makeRepository() throws Exception {
        root = tmp.newFolder("repo");
        // The files are written straight to disk before any session exists, so the repository
        // finds them already in place when it opens.
        Files.write(new File(root, "doc.txt").toPath(), "text".getBytes());
        Files.write(new File(root, "wf.xmi").toPath(), XMI.getBytes("UTF-8"));
        // A real 4x4 PNG, so the model's diagram link points at an image that the Show diagram
        // item can display.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(root, "wf.png"));
        props = localProps(root);
        // Force security, so the dialogs work under access checks with boss, the first user, as
        // the admin.
        props.setProperty("com.ixnovia.repository.local.force_security", "true");
        props.setProperty("com.ixnovia.repository.user", "boss");
        props.setProperty("com.ixnovia.repository.password", "secret");
        session = new PropertiesLinkHandler(props).createSession("repo", null);
        // The role editor is what the owner dialog and the associations table offer later.
        session.getSecurityAdministrator().createRole("editor", false);
        ((UMLModelRegistry) session.getSecurityAdministrator().getModelRegistry(UMLModelRegistry.ID)).register(
                new File(root, "wf.xmi").getPath(), null, "wf.Doc", session.getDocument("/wf.png").createDocumentLink());
    }

    @After
    public void closeAll() throws Exception {
        close(cmd);
        // Only the main tests make the session current; the check keeps closeAll from removing a
        // session the controller does not hold as current.
        if (RepositoryController.getCurrentSession() == session)
            RepositoryController.remove(session);
        session.close();
    }

    /** Selects the table cell of the activity and the condition (alias) as a click on it does. */
    private static void cell(final SecuritySubjectTable t, final String actId, final String alias) throws Exception {
        // Runs inside call; the row is the one whose activity id matches and the column is the one
        // whose condition alias matches, with the last match winning in both scans.
        call(() -> {
            int row = -1;
            int col = -1;
            for (int i = 0; i < t.getRowCount(); i++)
                if (((SecuritySubjectTableModel) t.getModel()).activities[i].getId().equals(actId))
                    row = i;
            for (int i = 0; i < t.getColumnCount(); i++)
                if (alias.equals(((SecuritySubjectTableModel.Column) t.getColumnModel().getColumn(i)).sc.getAlias()))
                    col = i;
            // Fails with the pair it looked for when either the activity or the alias has no place
            // in the table.
            assertTrue(actId + " / " + alias, row >= 0 && col >= 0);
            // Selecting first means the released-button event below lands on a selected cell, as
            // in a real click.
            t.changeSelection(row, col, false, false);
            Rectangle r = t.getCellRect(row, col, true);
            // A single button-1 release at two pixels inside the cell's rectangle, sent straight
            // to the table.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** The ids of the entries that the registries dialog lists. */
    private static List<String> entries(Window d) throws Exception {
        // Reads the first table in the window, whose column 0 holds entities, and returns their
        // ids in row order.
        return call(() -> {
            JTable t = (JTable) components(d, JTable.class).get(0);
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < t.getRowCount(); i++)
                ids.add(((com.ixnovia.model.Entity) t.getValueAt(i, 0)).getId());
            return ids;
        });
    }

    /** Waits for a showing modal dialog other than the known ones. */
    private static Dialog other(Dialog... known) throws Exception {
        // A one-item array carries the result out of the lambda, which cannot assign a local
        // variable.
        Dialog[] found = new Dialog[1];
        waitUntil("no other dialog", () -> {
            // Scans every window for a showing modal dialog not among known; if several qualify,
            // the last one scanned is returned.
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal() && !Arrays.asList(known).contains(w))
                    found[0] = (Dialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    /** SecuritySubjectDialog and RegistriesDialog opened from the Commander's popup on doc.txt. */
    @Test
    public void securityDialogFromThePopup() throws Exception {
        // A Commander opened on the same repository through a link made from props.
        cmd = open(link(props));
        var left = left(cmd);
        RepositoryDocument doc = select(left, "doc.txt");
        pick(item(popup(left), "Security", "Subject settings..."));
        // The title carries the document's path, which is how the wait tells this dialog apart.
        Dialog dlg = waitDialog("Security Subject Administrator v1.0 - /doc.txt");
        SecuritySubjectTable table = (SecuritySubjectTable) components(dlg, SecuritySubjectTable.class).get(0);

        // set a model through SetModelDialog
        menu(dlg, "State machine", "Set model");
        Dialog models = waitDialog("Select state machine model");
        pick(models, "wf.Doc");
        click(models, "Ok");
        // Polls until the model takes effect on the document, then the stamp shows the initial
        // state draft.
        waitUntil("no model set", () -> doc.getStamp() != null);
        assertEquals("draft", doc.getStamp().getExpression());

        // add a state condition
        menu(dlg, "State machine", "Add condition");
        Dialog cond = waitDialog("State condition editor");
        // Field 0 takes the alias, field 1 the priority and field 2 the state expression.
        type(cond, 0, "inReview");
        type(cond, 1, "1");
        type(cond, 2, "review");
        click(cond, "Ok");
        waitUntil("no condition", () -> doc.getSecurityAdministrator().hasCondition("inReview"));

        // the owner of the condition's column, and an association of its read cell
        String read = RepositoryDocumentActivity.READ.getId();
        // Selecting a cell in the inReview column makes that condition the target of Set owner and
        // Edit associations.
        cell(table, read, "inReview");
        menu(dlg, "Subject", "Set owner");
        Dialog owner = waitDialog("Select owner role");
        pick(owner, "editor");
        click(owner, "Ok");
        waitUntil("owner not set", () -> "editor".equals(doc.getSecurityAdministrator().getOwnerRole("inReview").getName()));
        menu(dlg, "Subject", "Edit associations");
        Dialog assoc = waitDialog("Activity vs. roles associations");
        // Ticks column 1 in the row whose column 0 shows editor, so only that role is associated
        // on Ok.
        call(() -> {
            JTable roles = (JTable) components(assoc, JTable.class).get(0);
            for (int i = 0; i < roles.getRowCount(); i++)
                if ("editor".equals(String.valueOf(roles.getValueAt(i, 0))))
                    roles.setValueAt(Boolean.TRUE, i, 1);
            return null;
        });
        click(assoc, "Ok");
        // The association is made for read under inReview, the cell selected above.
        assertEquals("[editor]", doc.getSecurityAdministrator().getRoles(read, "inReview").toString());

        // the diagram of the model
        menu(dlg, "State machine", "Show diagram");
        // The diagram opens in a dialog titled Image, which is closed at once.
        waitDialog("Image").dispose();

        // run an activity (read shows the content) and a transition
        String all = PriorityConditionImpl.DEFAULT_CONDITION.getAlias();
        cell(table, read, all);
        menu(dlg, "Activities", "Run activity");
        // Running read opens an editor window that shows the document's content, "text".
        Window reader = waitWindow("Editor for 'read'");
        assertEquals("text", editorText(reader));
        reader.dispose();
        // The model's transition submit is listed as an activity row beside the repository
        // activities.
        cell(table, "submit", all);
        menu(dlg, "Activities", "Do transition");
        // Only the start of the stamp is checked, because review is a composite state and its
        // substate follows the name.
        waitUntil("not submitted", () -> doc.getStamp().getExpression().startsWith("review"));

        // the transition without a trigger, from the Commander's Transitions menu, completes review
        select(left, "doc.txt");
        // The empty last label selects the transition with no trigger, review to done; await waits
        // until the picked action has finished.
        await(pick(item(popup(left), "Activities", "Transitions", "")));
        assertEquals("done", doc.getStamp().getExpression());

        // unset the model
        menu(dlg, "State machine", "Unset model");
        // Unsetting asks for confirmation; after Yes the stamp becomes null.
        click(waitDialog("Unset the state machine model"), "Yes");
        waitUntil("model not unset", () -> doc.getStamp() == null);

        // the registries dialog: activities (running one registers a Java activity), models, namespaces
        pick(item(popup(left), "Registries", "Activities"));
        Dialog acts = waitDialog("Registries dialog");
        JComboBox regs = (JComboBox) components(acts, JComboBox.class).get(0);
        // The combo box is expected to list 4 registries; the search starts at index 1 and returns
        // -1 when no item has the Java class registry's id.
        int java = call(() -> {
            assertEquals(4, regs.getItemCount());
            for (int i = 1; i < regs.getItemCount(); i++)
                if (JavaClassActivityRegistry.ID.equals(((com.ixnovia.active.Registry) regs.getItemAt(i)).getId()))
                    return i;
            return -1;
        });
        // Selecting that registry opens modal dialogs, so the selection is started with later and
        // awaited only after they are answered.
        FutureTask<Object> run = later(() -> regs.setSelectedIndex(java));
        // Row 0 of the input dialog is selected and edited, the class name is typed into the name
        // dialog, then each dialog in turn is confirmed with Ok.
        Dialog input = other(acts);
        call(() -> {
            ((JTable) components(input, JTable.class).get(0)).getSelectionModel().setSelectionInterval(0, 0);
            return null;
        });
        click(input, "Edit");
        Dialog name = other(acts, input);
        type(name, 0, "com.ixnovia.actionpool.HelloWorldActivity");
        click(name, "Ok");
        click(input, "Ok");
        // A third modal dialog appears after the input dialog closes, and the registration
        // completes only once it is confirmed.
        click(other(acts, input, name), "Ok");
        await(run);
        assertTrue(entries(acts).contains("com.ixnovia.actionpool.HelloWorldActivity"));
        acts.dispose();
        pick(item(popup(left), "Registries", "State machine model"));
        Dialog sms = waitDialog("Registries dialog");
        // The model registry holds only the model registered in makeRepository.
        assertEquals("[wf.Doc]", entries(sms).toString());
        sms.dispose();
        pick(item(popup(left), "Registries", "Namespaces"));
        assertTrue(entries(waitDialog("Registries dialog")).contains("com.ixnovia.repository.security"));
    }

    /** The main opens the dialog on the current document of the current session. */
    @Test
    public void securityDialogMain() throws Exception {
        RepositoryDocument doc = session.getDocument("/doc.txt");
        // The main takes the current session and that session's current document, so both are set
        // before it starts.
        RepositoryController.addAndMakeCurrent(session);
        session.setCurrentDocument(doc);
        SecuritySubjectDialog.main(new String[0]);
        Dialog dlg = waitDialog("Security Subject Administrator v1.0 - /doc.txt");
        String write = RepositoryDocumentActivity.WRITE.getId();
        // Selects the write cell under the default condition so that Disable activity applies to
        // it.
        cell((SecuritySubjectTable) components(dlg, SecuritySubjectTable.class).get(0), write,
                PriorityConditionImpl.DEFAULT_CONDITION.getAlias());
        menu(dlg, "Activities", "Disable activity");
        // Polls until the document reports write as disabled under the default condition.
        waitUntil("not disabled", () -> !doc.getSecurityAdministrator().isActivityEnabled(write,
                PriorityConditionImpl.DEFAULT_CONDITION.getAlias()));
    }

    /** The main lists the entries of the current session's activity registries; one is unregistered. */
    @Test
    public void registriesDialogMain() throws Exception {
        String hello = "com.ixnovia.actionpool.HelloWorldActivity";
        JavaClassActivityRegistry reg = (JavaClassActivityRegistry) session.getSecurityAdministrator()
                .getActivityRegistry(JavaClassActivityRegistry.ID);
        // Registered directly beforehand so the main's dialog has an entry to unregister.
        reg.register(hello, hello, hello);
        RepositoryController.addAndMakeCurrent(session);
        // The main runs on its own thread; the join below expects it to end once the dialog is
        // closed with Ok.
        Thread main = new Thread(() -> RegistriesDialog.main(new String[0]));
        main.start();
        Dialog dlg = waitDialog("Registries dialog");
        int row = entries(dlg).indexOf(hello);
        assertTrue(entries(dlg).toString(), row >= 0);
        call(() -> {
            ((JTable) components(dlg, JTable.class).get(0)).getSelectionModel().setSelectionInterval(row, row);
            return null;
        });
        // Unregistering removes the entry both from the dialog's table and from the registry
        // itself.
        click(dlg, "Unregister selected");
        assertFalse(entries(dlg).contains(hello));
        assertFalse(reg.hasItem(hello));
        click(dlg, "Ok");
        // A thread still alive after TIMEOUT_MS fails the last assertion.
        main.join(TIMEOUT_MS);
        assertFalse(main.isAlive());
    }
}
